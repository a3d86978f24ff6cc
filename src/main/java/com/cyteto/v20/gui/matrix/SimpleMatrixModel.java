package com.cyteto.v20.gui.matrix;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple map based Matrix Model for testing.
 * 
 */
public class SimpleMatrixModel implements MatrixDataModel {

	/**
	 * Keys are (x, y) pairs; cells that were never set read back as a new byte-2 Value rather than
	 * null.
	 */
	private Map data = new HashMap();

	public SimpleMatrixModel() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.gui.matrix.MatrixDataModel#getXCount()
	 */
	@Override
	public int getXCount() {
		// The size is fixed at 20 by 20 and every cell exists, whatever has been stored.
		return 20;
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.gui.matrix.MatrixDataModel#getYCount()
	 */
	@Override
	public int getYCount() {
		return 20;
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.gui.matrix.MatrixDataModel#has(int, int)
	 */
	@Override
	public boolean has(int x, int y) {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.gui.matrix.MatrixDataModel#get(int, int)
	 */
	@Override
	public Value get(int x, int y) {
		Value value = (Value)data.get( new SimpleCompoundKey( new Integer( x ), new Integer( y ) ) );
		if( value == null ) {
			value = new Value( Value.FLOAT );
		}
		return value;
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.gui.matrix.MatrixDataModel#set(int, int, com.cyteto.v20.document.Value)
	 */
	@Override
	public void set(int x, int y, Value value) {
		// A null value is stored as given, and get() then returns the default instead.
		data.put( new SimpleCompoundKey( new Integer( x ), new Integer( y ) ), value );
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.gui.matrix.MatrixDataModel#save()
	 */
	@Override
	public void save() {
		// NOP
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.gui.matrix.MatrixDataModel#reload()
	 */
	@Override
	public void reload() {
		// NOP
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.gui.matrix.MatrixDataModel#getXAxisCaption()
	 */
	@Override
	public String getXAxisCaption() {
		return "X";
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.gui.matrix.MatrixDataModel#getYAxisCaption()
	 */
	@Override
	public String getYAxisCaption() {
		return "Y";
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.gui.matrix.MatrixDataModel#getXCaption(int)
	 */
	@Override
	public String getXCaption(int x) {
		return "X " + x;
	}

	/* (non-Javadoc)
	 * @see com.cyteto.v20.gui.matrix.MatrixDataModel#getYCaption(int)
	 */
	@Override
	public String getYCaption(int y) {
		return "Y " + y;
	}

}
