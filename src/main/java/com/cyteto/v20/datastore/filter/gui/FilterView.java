/*
 * Builds a filter form from a filter definition, giving each component a label table and a value
 * table laid out row by row. setup adds editable value fields to the view's document under fixed
 * names: Range uses name_Lo and name_Hi, while Like and Selection keep the field's own name.
 * createExecution walks the components again and reads those names back into a FilterExecution, so
 * both methods must agree on naming. Linked components are grouped under a separator and a heading
 * table named after their link field.
 */
package com.cyteto.v20.datastore.filter.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.filter.FilterComponent;
import com.cyteto.v20.datastore.filter.FilterComponentType;
import com.cyteto.v20.datastore.filter.FilterDefinition;
import com.cyteto.v20.datastore.filter.FilterExecution;
import com.cyteto.v20.datastore.filter.impl.StandardFilterDefinition;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.TableComponent;

public class FilterView extends View {
	
	private FilterDefinition filter;

	
	public FilterView(Application app,
			DocumentTemplate tmpl) {

		// Builds a standard definition from the template and uses the wider, non-slim layout.
		this( app, new StandardFilterDefinition(app,tmpl), false );
		
	}
	
	public FilterView(Application app,
			FilterDefinition filter, boolean slimView) {
		
		super(app);
		
		this.filter = filter;
		
		// Must run after filter is assigned, because setup iterates its components.
		setup(slimView);

	}
	
	private void setup(boolean slimView) {
		
		// Runs before the loop, which adds every value field to document.
		getDocument(true);
		VisualConfig vc = application.getComponentOfType(VisualConfig.class);
						
		this.setBackgroundColor( vc.getShaded1Color() );
		setComponentSpacing( slimView ? 1 : 2 );		
		
		Geometry g = new Geometry(1,1,0,0);
		// Link field of the open linked group, or empty when none is open. For components A, B and
		// C linked via L, then D: A gets a plain row; before B come a separator and an L heading;
		// C adds no heading; D closes the group with a separator.
		String lastLinkedFilterField = "";
		
		for( FilterComponent comp : filter.getComponents() ) {
			
			DocumentField f = comp.getField();
			
			// Label and value tables are named after the field, e.g. "price" gives
			// "priceLabelTable" and "priceValueTable".
			String layoutName = f.getName()+"LabelTable";
			
			String separatorHTML = "<hr noshade=\"true\" >";
			if( comp.isLinkedFilter() && !comp.getLinkField().getName().equals(lastLinkedFilterField) ) {

				ViewComponent lbl = addLabel( g, separatorHTML );
				g = g.newLine();
				
				lastLinkedFilterField = comp.getLinkField().getName();
				
				ViewComponent tbl = addTable( lastLinkedFilterField, g );
				((TableComponent)tbl).setComponentSpacing( slimView ? 1 : 4 );
				tbl.setBackgroundColor( vc.getShaded1Color() );
				
				g = g.newLine();
				
				Geometry g2 = new Geometry(1,1,0,0);
				// Puts the link field name as heading text into the table of the same name.
				ViewComponent lbl2 = addLabel( g2, lastLinkedFilterField, lastLinkedFilterField );
				lbl2.setOpaque(false);
				
			}
			else if( !comp.isLinkedFilter() && !lastLinkedFilterField.isEmpty() ) {
				
				lastLinkedFilterField = "";

				addLabel( g, separatorHTML );
				g = g.newLine();
				
			}
			
			ViewComponent tbl = addTable( layoutName, g );
			((TableComponent)tbl).setComponentSpacing( slimView ? 1 : 4 );
			tbl.setBackgroundColor( vc.getShaded1Color() );
			
			// Slim layout puts the value table under the label; otherwise it sits beside it.
			g = slimView ? g.newLine() : g.next();
			
			// Each table gets a fresh Geometry for positions inside that table.
			Geometry g2 = new Geometry(1,1,0,0);
			ViewComponent lbl2 = addLabel( g2, f.getCaption().toString(application), layoutName );
			lbl2.setOpaque(false);
			
			layoutName = f.getName()+"ValueTable";
			tbl = addTable( layoutName, g );
			((TableComponent)tbl).setComponentSpacing( 4 );
			tbl.setBackgroundColor( vc.getShaded1Color() );
			
			g2 = new Geometry(1,1,0,0);

			FilterComponentType t = comp.getType();
			// Range fills one row: From label, low field, a 15-wide spacer, To label, high field.
			if( t == FilterComponentType.RANGE ) {

				lbl2 = addLabel( g2, application.getCaption("Application","From"), layoutName );
				lbl2.setOpaque(false);

				g2 = g2.next();

				// Enabled copy of the field, renamed e.g. "price" to "price_Lo"; createExecution
				// reads these suffixed names.
				SimpleDocumentField valueField = new SimpleDocumentField(f);
				valueField.setProperty( "Enabled", "1" );
				valueField.setName( f.getName()+"_Lo" );
				
				document.add( valueField, new Value(f.getType()) );
				
				FieldComponent fc = 
						addField( g2, valueField.getName(), layoutName );
				fc.setOpaque( false );
				fc.setCharacterCounter(false);

				g2 = g2.next();

				lbl2 = addSpace( g2, layoutName );
				lbl2.setWidth("15");
				lbl2.setOpaque(false);

				g2 = g2.next();

				lbl2 = addLabel( g2, application.getCaption("Application","To"), layoutName );
				lbl2.setOpaque(false);

				g2 = g2.next();
				
				valueField = new SimpleDocumentField(f);
				valueField.setProperty( "Enabled", "1" );
				valueField.setName( f.getName()+"_Hi" );
				
				document.add( valueField, new Value(f.getType()) );
				
				fc = addField( g2, valueField.getName(), layoutName );
				fc.setCharacterCounter(false);
				fc.setOpaque( false );

			}
			else if( t == FilterComponentType.LIKE ) {

				lbl2 = addLabel( g2, application.getCaption("Value.FieldComparator","Contains"), layoutName );
				lbl2.setOpaque(false);

				g2 = g2.next();

				// Keeps the field's own name, so createExecution reads it back with f.getName().
				SimpleDocumentField valueField = new SimpleDocumentField(f);
				valueField.setProperty( "Enabled", "1" );
				
				document.add( valueField, new Value(f.getType()) );
				
				FieldComponent fc = addField( g2, valueField.getName(), layoutName );
				fc.setCharacterCounter(false);
				// 45 columns, or 30 in slim layout, on a single text row.
				fc.setTextColumns( slimView ? 30 : 45 );
				fc.setTextRows(1);
				fc.setOpaque(false);
				
			}
			else if( t == FilterComponentType.SELECTION ) {
				
				// create dynamic collection / field for selecting the value				
				SimpleDocumentField valueField = new SimpleDocumentField(f);
				valueField.setProperty( "Enabled", "1" );
				// Each later branch sets the field's type.
				valueField.setDefaultType(f.getType());
				
				// add with exact value
				if( f.getType() == Value.BOOLEAN ) {
					
					// Boolean fields become a YesNo choice with Value.Boolean captions;
					// createExecution passes these through setEqual.
					valueField.setProperty( "Collection", "YesNo" );
					valueField.setProperty( "CaptionsCategory", "Value.Boolean" );
					valueField.setType(Value.BOOLEAN);
					document.add( valueField, new Value( Value.BOOLEAN ) );
					
				}
				else {
					
					// Other types get a collection value; createExecution passes these through
					// setSelection.
					valueField.setType( Value.COLLECTION );
					document.add( valueField, new Value( Value.COLLECTION ) );
					
				}
				
				FieldComponent fc = addField( g2, valueField.getName(), layoutName );
				fc.setCharacterCounter(false);
				fc.setOpaque(false);

			}
			
			// A component of any other type still gets its tables but no input field, and then
			// ends its row here.
			g = g.newLine();
			
		}

		redisplay();

	}

	/**
	 * Reads the document values that setup created for each component and hands them to a new
	 * execution. Components of other types are skipped.
	 */
	public FilterExecution createExecution() {

		FilterExecution execution = filter.createExecution(application);

		for( FilterComponent comp : filter.getComponents() ) {
			
			DocumentField f = comp.getField();
			FilterComponentType t = comp.getType();
			
			if( t == FilterComponentType.RANGE ) {
							
				Value lo = document.getValue( f.getName()+"_Lo" );
				Value hi = document.getValue( f.getName()+"_Hi" );
			
				execution.setRange(comp, lo, hi);

			}
			else if( t == FilterComponentType.LIKE ) {

				Value like = document.getValue( f.getName() );
				execution.setLike(comp,like);
				
			}
			else if( t == FilterComponentType.SELECTION ) {

				Value value = document.getValue( f.getName() );
				
				// Tests the original field's type, as setup did, not the value field's type.
				if( f.getType() == Value.BOOLEAN )
					execution.setEqual(comp, value);
				else // add as collection value
					execution.setSelection(comp, value);
				
			}
			
		}
		
		return execution;
		
	}
	
}
