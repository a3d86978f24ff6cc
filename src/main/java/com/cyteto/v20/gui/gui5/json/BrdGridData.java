/*
 * Exposes the rows of a Brd report file as grid rows. Each call to iterator opens a fresh
 * BrdReader over the file and wraps any failure in a RuntimeException; BrdWrapper then turns each
 * BrdRow into a RowWrapper. The indexes map, shared by all rows, turns a column name into the cell
 * position read from the row.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.report.brd.BrdCell;
import com.cyteto.v20.report.brd.BrdReader;
import com.cyteto.v20.report.brd.BrdRow;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public class BrdGridData implements GridData {


    private File brdFile;
    private Map<String, Integer> indexes;

    public BrdGridData( File brdFile, Map<String, Integer> indexes ) {
        this.brdFile = brdFile;
        this.indexes = indexes;
    }


    public Iterator<RowData> iterator() {
        try {
            BrdReader brdReader = new BrdReader(brdFile);

        return new BrdWrapper(brdReader);
        }catch (Exception ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * Rows are numbered from 0 in the order they are read; the counter moves only when next
     * returns a row.
     */
    class BrdWrapper implements Iterator<RowData>{

        private BrdReader brdReader;
        private int index= 0;

        public BrdWrapper(BrdReader brdReader){
            this.brdReader = brdReader;
        }

        public boolean hasNext() {
            return brdReader.hasNext();
        }

        public RowData next() {
            // Checking hasNext first makes a call to next past the end throw
            // NoSuchElementException, as the Iterator contract requires.
            if(brdReader.hasNext()){
                return new RowWrapper( brdReader.next() ,new Value( index ++ ));
            } else{
                throw new NoSuchElementException();
            }
        }

        /**
         * Removal is passed straight to the reader.
         */
        public void remove() {
            brdReader.remove();
        }
    }



    class RowWrapper implements RowData{

        private BrdRow row;
        private Value rowValue;

        public RowWrapper(BrdRow row,Value rowValue){
            this.row = row;
            this.rowValue = rowValue;
        }

        /**
         * A name is mapped to its cell position; if this row has no cell there, every getter below
         * returns null.
         */
        private BrdCell getCell(String name){
            int index = indexes.get( name );
            if( row.has(index) ) {
                return row.getCell( index );
            }else{
                return null;
            }

        }

        /**
         * A row's document link wins over its position: the third row read, with no link, gives
         * the value 2.
         */
        public Value getRowValue() {
            if(row.getLink() != null){
                return new Value( row.getLink(), Value.DOCUMENT_LINK );
            }else{
                return rowValue;
            }
        }

        public Value getValue(String name) {
            BrdCell cell = getCell( name );
            if( cell != null ) {
            return cell.getValue().toValue();
            }else{
                return null;
            }
        }

        public String getCaption(String name) {
            BrdCell cell = getCell( name );
            if( cell != null ) {
                return cell.getValue().getCaption();
            }else{
                return null;
            }
        }

        /**
         * The cell's own colour is returned; the application and column config arguments are not
         * used.
         */
        public String getBackgroundColor(String name, Application app, ColumnConfig columnConfig) {
            BrdCell cell = getCell( name );
            if( cell != null ) {
                return cell.getBackgroundColor();
            }else{
                return null;
            }
        }

        public String getForegroundColor(String name, Application application) {
            BrdCell cell = getCell( name );
            if( cell != null ) {
                return cell.getForegroundColor();
            }else{
                return null;
            }
        }
    }
}
