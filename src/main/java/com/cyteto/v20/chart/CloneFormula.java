package com.cyteto.v20.chart;

public class CloneFormula extends Formula {

	/**
	 * The target takes the properties of the last cell in the selection, after the formula value
	 * is computed.
	 */
	@Override
	public void compute( Cell target ) {
		super.compute( target );

		// copy the properties of the last cell in the selection
		Cell original = selection.cellAt( selection.cellCount() - 1, target );
		target.setProperties( original.getProperties() );
	}
}
