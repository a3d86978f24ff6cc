/*
 * Builds ddlutils schema models from document templates and the mapping configuration.
 * createTableModels turns each template into a main table through createTableModel, whose field
 * columns come from createColumnModel and getSqlType. It then appends the relation tables that
 * Relation reports for collection fields. createForeignKeys builds, per table name, the foreign
 * keys of main and relation tables. Every table and column name goes through a configured prefix
 * and then fixcase, so generated names depend on the configured NameCase and prefixes.
 */
package com.cyteto.v20.sql;

import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.J;
import com.cyteto.v20.datastore.util.UnicodeColumns;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.ForeignKey;
import org.apache.ddlutils.model.Index;
import org.apache.ddlutils.model.IndexColumn;
import org.apache.ddlutils.model.NonUniqueIndex;
import org.apache.ddlutils.model.Reference;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.UniqueIndex;

public class MappingService {

    /**
     * Supplies the dialect flags, name prefixes, name case and MySQL engine that the methods here
     * consult.
     */
    private MappingConfig config;


    public MappingService( MappingConfig config ) {
        this.config = config;
    }



    /**
     * Column order is fixed: id, client, the optional access column, old id, then one column per
     * persistent non-collection field in template order. Indexes are collected while columns are
     * added and attached afterwards, with the unique key index last.
     */
    public TablePlus createTableModel( DocumentTemplate template,
                                       boolean createIndexes ) {
        TablePlus table = new TablePlus();
        table.setName( getTableName( template.getType() ) );
        table.addColumn( StructureService.ID_COLUMN );
        table.addColumn( StructureService.CLIENT_COLUMN );
        if ( template.getUseAccessRights() ) {
            table.addColumn( StructureService.ACCESS_COLUMN );
        }
        table.addColumn( StructureService.OLD_ID_COLUMN );
        List<Index> indexes = new ArrayList<>();
        List<Column> primaryKeys = new ArrayList<>();
        // A key field is recorded only when it maps to a column, so the unique index never gets
        // a null column.
        for ( DocumentField field : template ) {
            // createColumnModel returns null for non-persistent and collection fields, so such
            // fields get no column, no index and no key role.
            Column column = createColumnModel( field );
            if ( field.isKey() && column != null ) {
                primaryKeys.add( column );
            }
            if ( column != null ) {
                table.addColumn( column );
                // Only descriptive string fields get an index, a single-column non-unique one
                // named IDX_ plus the column name.
                if ( createIndexes && field.isDescriptive() ) {
                    if ( field.getType() == Value.STRING ) {

                        {
                            NonUniqueIndex index = new NonUniqueIndex();
                            index.setName( fixcase( "IDX_" + column.getName() ) );
                            IndexColumn indexColumn = new IndexColumn( column );
                            // On MySQL a field declared larger than 255 is indexed on a
                            // 255-character prefix only; for example, a 1000-character field is
                            // indexed on its first 255 characters.
                            if ( config.getMysql() && ( field.getSize() != null && field.getSize() > 255 ) ) {
                                indexColumn.setSize( "255" );
                            }

                            // MSSQL does not allow indexes on Text and NText.
                            if ( config.getSqlServer() && (
                                    column.getTypeCode() == Types.LONGNVARCHAR
                                    || column.getTypeCode() == Types.LONGVARCHAR ) ) {
                            } else {
                                // On SQL Server a string of size 4000 or more maps to a long text
                                // type and its index is dropped; in every other case the index is
                                // kept.
                                index.addColumn( indexColumn );
                                indexes.add( index );
                            }
                        }
                    }
                }
            }
        }

        // Primary key: Client + All fields with :key (:key= annotation)
        if ( primaryKeys.size() > 0 ) {
            // The index is named UNI_PK_ plus the table name and lists the client column first,
            // then key columns in template order, so key fields A and B give (client, A, B) and
            // key values must be unique per client.
            UniqueIndex unique = new UniqueIndex();
            unique.setName( fixcase( "UNI_PK_" + table.getName() ) );
            IndexColumn clientColumn = new IndexColumn( StructureService.CLIENT_COLUMN );
            unique.addColumn( clientColumn );
            for ( Column column : primaryKeys ) {
                IndexColumn indexColumn = new IndexColumn( column );
                unique.addColumn( indexColumn );
            }
            indexes.add( unique );
        }

        for ( Index index : indexes ) {
            table.addIndex( index );
        }

        // The Engine creation parameter is set only for MySQL and only when an engine is
        // configured.
        if ( config.getMysql() ) {
            MysqlEngine engine = config.getMysqlEngine();
            if (engine != null)
                table.setCreationParam( "Engine", engine.toString() );
        }

        return table;

    }



    /**
     * Returns null when the field is not persistent or is a collection; collection values are
     * handled through Relation and relation tables instead.
     */
    public Column createColumnModel( DocumentField field ) {
        if ( field.isPersistent() ) {
            if ( field.getType() == Value.COLLECTION ) {
                return null;
            } else {
                Column column = new Column();
                // getColumnName already applies fixcase, so this second call changes nothing.
                column.setName( fixcase( getColumnName( field.getName() ) ) );
                boolean unicode = false;
                if( config.getSqlServer() ) {
                    // Unicode column types are only used for SQL Server.
                    unicode = UnicodeColumns.isUnicode( true, field );
                }
                if ( field.getType() == Value.DOCUMENT_LINK ) {
                    // A link to exactly one named document type (see getForeignKeyType) takes its
                    // SQL type from the field's value type, passing size 0 and setting no column
                    // size.
                    if ( hasSpecifiedLinkType( field ) ) {
                        column.setTypeCode(
                            getSqlType( field.getValueType(), 0, unicode ) );
                    }
                    else {

                        // Unspecified link means string.
                        column.setTypeCode(
                            getSqlType( ValueType.STRING, 255, unicode ) );
                        // Size 255 falls in getSqlType's 20 to 3999 band, so an unspecified link
                        // becomes VARCHAR, or NVARCHAR when unicode.
                        column.setSizeAndScale( 255, 0 );
                    }
                }
                else {
                    Integer size = field.getSize();
                    // A string field with no declared size defaults to 255 characters; other
                    // unsized types pass 0, which getSqlType uses only for strings, and keep an
                    // unsized column.
                    if ( size == null && field.getType() == Value.STRING ) {
                        size = 255;
                    }
                    int scale = 0;

                    column.setTypeCode(
                        getSqlType(
                             field.getValueType(),
                             size == null ? 0 : size,
                             unicode ) );

                    if ( size != null ) {
                        column.setSizeAndScale( size, scale );
                    }
                }

                return column;
            }

        } else {
            return null;
        }
    }



    /**
     * Maps a value type to a java.sql.Types code. For strings the size picks the type: under 20
     * gives fixed-length CHAR, 20 to 3999 gives VARCHAR, and 4000 or more gives a long text type,
     * each with an N variant when unicode. For example, size 10 gives CHAR, 255 gives VARCHAR and
     * 8000 gives LONGVARCHAR. Links and integers both become BIGINT, and any other value type
     * throws UnsupportedOperationException.
     */
    public static int getSqlType(
            ValueType valueType, int size, boolean unicode ) {
        if ( valueType == ValueType.STRING ) {
            if ( size < 20 ) {
                return unicode ? Types.NCHAR : Types.CHAR;
            } else if ( size < 4000 ) {
                return unicode ? Types.NVARCHAR : Types.VARCHAR;
            } else {
                return unicode ? Types.LONGNVARCHAR : Types.LONGVARCHAR;
            }
        } else if ( valueType == ValueType.DOCUMENT_LINK ) {
            return Types.BIGINT;
        } else if ( valueType == ValueType.FLOAT ) {
            return Types.DOUBLE;
        } else if ( valueType == ValueType.INTEGER ) {
            return Types.BIGINT;
        } else if ( valueType == ValueType.DATE ) {
            return Types.DATE;
        } else if ( valueType == ValueType.DATETIME ) {
            return Types.TIMESTAMP;
        } else if ( valueType == ValueType.TIME ) {
            return Types.TIME;
        } else if ( valueType == ValueType.BOOLEAN ) {
            return Types.BOOLEAN;
        } else {
            throw new UnsupportedOperationException(
                "Value type " + valueType + " not supported for sql" );
        }
    }



    /**
     * Concatenates strings, but converts null to empty string.
     */
    private String addString( String a, String b ) {
        return ( a == null ? "" : a ) + ( b == null ? "" : b );
    }

    /**
     * Joins the table prefix and the document type, then case-folds; for example, a null prefix
     * and type "Order" give "ORDER" under UpperCase and "order" otherwise.
     */
    public String getTableName( String documentType ) {
        return fixcase( addString( config.getTablePrefix(), documentType ) );
    }



    /**
     * Uses the same scheme as getTableName with the relation prefix; createRelationTableModel and
     * createForeignKeys both call it, so their names for one relation match.
     */
    public String getRelationTableName( String name ) {
        return fixcase( addString( config.getRelationTablePrefix(), name ) );
    }



    /**
     * createColumnModel and createForeignKey both derive column names here, so a foreign key's
     * local column matches the field's column.
     */
    public String getColumnName( String name ) {
        return fixcase( addString( config.getColumnPrefix(), name ) );
    }



    /**
     * A relation table has the source id column plus one target column: a value column when the
     * relation holds strings, otherwise a target id column. No keys or indexes are added here;
     * createForeignKeys supplies its foreign keys.
     */
    public Table createRelationTableModel( Relation relation ) {
        Table table = new Table();
        table.setName( getRelationTableName( relation.getRelationName() ) );
        table.addColumn( StructureService.SOURCE_ID_COLUMN );
        if ( relation.hasStringValues() ) {
            table.addColumn( StructureService.TARGET_VALUE_COLUMN );
        } else {
            table.addColumn( StructureService.TARGET_ID_COLUMN );
        }
        return table;
    }



    /**
     * Points the field's column at the BSMID column of the related template's table. The
     * constraint's name is used as given, without fixcase.
     */
    public ForeignKey createForeignKey(
                ForeignKeyConstraint foreignKeyConstraint ) {
        ForeignKey fk = new ForeignKey();
        fk.setName( foreignKeyConstraint.getName() );
        String foreignTableName =
            getTableName(
                foreignKeyConstraint.getRelatedTemplate().getType() );
        fk.setForeignTableName( foreignTableName );

        Reference reference = new Reference();
        String columnName = getColumnName( foreignKeyConstraint.getFieldName() );
        reference.setLocalColumnName( columnName );
        reference.setForeignColumnName( "BSMID" );
        fk.addReference( reference );
        return fk;
    }



    /**
     * The result maps a table name to the foreign keys it should carry. Source tables get keys
     * from ForeignKeyConstraint.determine, and a table with no constraints gets no entry. Each
     * relation table gets a key from its source id to the source table, plus one to the target
     * table unless it holds string values. A later put for the same table name replaces the
     * earlier list.
     */
    public Map<String, List<ForeignKey>> createForeignKeys(
            Iterable<DocumentTemplate> templates ) {
        Map<String, List<ForeignKey>> map = new HashMap<>();
        for ( DocumentTemplate source : templates ) {
            // getTableName already case-folds, so this fixcase changes nothing.
            String sourceTableName = fixcase( getTableName( source.getType() ) );
            List<ForeignKeyConstraint> foreignKeyConstraints =
                ForeignKeyConstraint.determine( source, this );
            if ( J.notEmpty( foreignKeyConstraints ) ) {
                List<ForeignKey> foreignKeys = new ArrayList<>();
                map.put( sourceTableName, foreignKeys );
                for ( ForeignKeyConstraint foreignKeyConstraint :
                         foreignKeyConstraints ) {
                    foreignKeys.add( createForeignKey( foreignKeyConstraint ) );
                }
            }
            for ( DocumentField field : source ) {
                Relation relation =
                    Relation.determine(
                        source, source.getIndex( field.getName() ) );
                if ( relation != null ) {
                    if ( relation.needRelationTable() ) {
                        String relationTableName =
                            getRelationTableName( relation.getRelationName() );
                        List<ForeignKey> fks = new ArrayList<>();
                        map.put( relationTableName, fks );

                        // SourceId -> Source
                        {
                            ForeignKey fk = new ForeignKey();
                            // The suffix is not case-folded, so under LowerCase a relation table
                            // rel_items yields FK_rel_items_SOURCE.
                            fk.setName( "FK_" + relationTableName + "_SOURCE" );
                            Reference r =
                                new Reference(
                                    StructureService.SOURCE_ID_COLUMN,
                                    StructureService.ID_COLUMN );
                            fk.addReference( r );
                            fk.setForeignTableName( sourceTableName );
                            fks.add( fk );
                        }

                        // TargetId -> Target
                        if ( !relation.hasStringValues() ) {
                            // String-valued relations reference no table, so they get only the
                            // source key.
                            ForeignKey fk = new ForeignKey();
                            fk.setName( "FK_" + relationTableName + "_TARGET" );
                            Reference r =
                                new Reference(
                                    StructureService.TARGET_ID_COLUMN,
                                    StructureService.ID_COLUMN );
                            fk.addReference( r );
                            // Relation.determine sets relatedTemplate whenever string values are
                            // off, so this lookup has a template.
                            String targetTableName =
                                getTableName( relation.getRelatedTemplate().getType() );
                            fk.setForeignTableName( targetTableName );
                            fks.add( fk );
                        }
                    }
                }
            }



        }
        return map;
    }



    /**
     * Upper-cases only when the name case is UpperCase; LowerCase and a null setting both
     * lower-case. The name must not be null. Applying it twice gives the same result.
     */
    public String fixcase( String name ) {
        if ( config.getNameCase() == NameCase.UpperCase ) {
            return name.toUpperCase();
        }
        else {
            return name.toLowerCase();
        }
    }



    /**
     * Each template contributes its main table followed by its relation tables, in template and
     * field order. Foreign keys are not attached here; they come from createForeignKeys.
     */
    public List<Table> createTableModels(
            Collection<DocumentTemplate> templates,
            boolean createIndexes ) {
        List<Table> tables = new ArrayList<>();
        for ( DocumentTemplate template : templates ) {
            TablePlus table = createTableModel( template, createIndexes );
            tables.add( table );
            tables.addAll( createRelationTables( template ) );
        }
        return tables;
    }



    /**
     * Only collection fields yield a Relation, and only those that need a table add one. A
     * collection whose back link is a single document link therefore adds nothing.
     */
    public List<Table> createRelationTables( DocumentTemplate template ) {
        List<Table> result = new ArrayList<>();
        for ( DocumentField field : template ) {
            Relation relation =
                Relation.determine(
                    template,
                    template.getIndex( field.getName() ) );
            if ( relation != null && relation.needRelationTable() ) {
                Table relationTable = createRelationTableModel( relation );
                result.add( relationTable );
            }
        }
        return result;
    }



    public static boolean hasSpecifiedLinkType( DocumentField field ) {
        return getForeignKeyType( field ) != null;
    }



    /**
     * Returns the foreign key link type (the target type) if the link
     * points to a specific type, or null if anything is possible.
     */
    public static String getForeignKeyType( DocumentField field ) {
        if ( field.getUnspecifiedLinkType() ) return null;
        String allowedDocumentType = field.getAllowedDocumentType();
        // A comma means several allowed types: "Customer,Supplier" gives null, while "Customer" is
        // returned as is.
        if ( J.isNull( allowedDocumentType ) || allowedDocumentType.indexOf( ',' ) > -1 ) {
            return null;
        }
        else {
            return allowedDocumentType;
        }
    }

}
