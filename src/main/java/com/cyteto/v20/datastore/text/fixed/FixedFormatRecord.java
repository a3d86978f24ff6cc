package com.cyteto.v20.datastore.text.fixed;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.text.Record;
import com.cyteto.v20.datastore.text.TextFormatException;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.text.Encoding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FixedFormatRecord implements Record {

	private List columns = new ArrayList();
	private Encoding encoding;
	
	

	public FixedFormatRecord() {
	}
	
	
	
	public FixedFormatRecord (Encoding encoding) {
		this.encoding = encoding;
	}
	
	
	
	public void add (Column column) {
		columns.add (column);
	}
	
	
	
	public void add (AbstractColumn column) {
		columns.add (column);
	}
	
	

	public int parse (String input, DataItem data) 
					throws TextFormatException {
		if (encoding != null) input = encoding.decode (input);
		ParsePosition pos = new ParsePosition();
		int end = 0;
		while (pos.getColumnIndex() < columns.size()) {
			Column column = getColumn (pos.getColumnIndex());
			int start = column.find (input, pos.getParsePosition());
			if (start == pos.getParsePosition()) {
				ParsePosition nextPos = null;
				end = column.findEnd (input, pos.getParsePosition());
				if (end == -1) {
					nextPos = findFollowUp (pos, input);
					if (nextPos == null) {
						end = input.length() - 1;
					} else {
						end = nextPos.getParsePosition() - 1;
					}
				}
				String subText = input.substring (start, end + 1);
				Value parsedValue = column.parse (subText);
				if (BsmLogger.logger.isDebugEnabled()) {
					BsmLogger.logger.debug (StringUtils.debugPrintable (input.replace ('\u0000',  ' '), '_'));
					if (subText.length() == 1) {
						BsmLogger.logger.debug (StringUtils.repeat (" ", start) + "^");
					} else {
						BsmLogger.logger.debug (StringUtils.repeat (" ", start) + "^"
								                   + StringUtils.repeat ("-", end - start - 1) + "^");
					}
					BsmLogger.logger.debug ("parsed " + column.getField() + "'" + subText 
							+ "' -> " + parsedValue);
				}
				data.set (column.getField(), parsedValue);
				if (nextPos != null) {
					pos = nextPos;
				} else {
					pos = pos.nextColumn().moveTo (end + 1);
				}
			} else {
				if (!column.getOptional()) {
					throw new TextFormatException (new LocalizedString ("System", "Cannot find data for column '$0' in text input '$1'", 
						column.toString(), input.substring (pos.getParsePosition())));
				} else {
					if (BsmLogger.logger.isDebugEnabled()) {
						BsmLogger.logger.debug ("skip optional column " + column.getField());
					}
					pos = pos.nextColumn();
				}
			}
		}
		return end + 1;
	}

	
	
	private ParsePosition findFollowUp (ParsePosition pos, String input) 
					throws TextFormatException {
		ParsePosition nextPos = pos.nextColumn().moveTo (pos.getParsePosition() + 1);
		Column nextColumn = getColumn (nextPos.getColumnIndex());
		if (nextColumn == null) return null;
		int found = nextColumn.find (input, nextPos.getParsePosition());
		if (found >= nextPos.getParsePosition()) {
			return nextPos.moveTo (found);
		} else {
			if (nextColumn.getOptional()) {
				return findFollowUp (nextPos, input);
			} else {
				throw new TextFormatException (new LocalizedString ("System", "Cannot find data for column '$0' in text input '$1'", 
					nextColumn.toString(), input.substring (pos.getParsePosition())));
			}
		}
	}

	
	
	/**
	 * @see com.cyteto.v20.datastore.text.Record#getColumn(int)
	 */
	public Column getColumn (int index) {
		if (index < columns.size()) {
			return (Column) columns.get (index);
		} else {
			return null;
		}
	}



	public String format (DataItem data) 
				throws TextFormatException {
		StringBuffer result = new StringBuffer();
		Iterator i = columns.iterator();
		while (i.hasNext()) {
			Column column = (Column) i.next();
			Value value = data.get (column.getField());
			if (column.getOptional() && value == null) continue;
			String text = column.format (value);
			result.append (text);
		}
		if (encoding != null) return encoding.encode (result.toString());
		else return result.toString();
	}
	
	
	
	private class ParsePosition {
		
		private int columnIndex = 0;
		private int parsePosition = 0;
		
		
		public ParsePosition() {
		}
		
		
		
		public ParsePosition (int columnIndex, int parsePosition) {
			this.columnIndex = columnIndex;
			this.parsePosition = parsePosition;
		}
		
		
		
		public ParsePosition nextColumn() {
			return new ParsePosition (columnIndex + 1, parsePosition);
		}
		
		
		
		public ParsePosition moveTo (int parsePosition) {
			return new ParsePosition (columnIndex, parsePosition);
		}
		
		
		
		public int getColumnIndex() {
			return columnIndex;
		}
		
		
		
		public int getParsePosition() {
			return parsePosition;
		}
		
	}

	

	/**
	 * @see com.cyteto.v20.datastore.text.Record#getDefaultValues(com.cyteto.v20.document.DataItem)
	 */
	public void getDefaultValues (DataItem data) {
		Iterator i = columns.iterator();
		while (i.hasNext()) {
			Column column = (Column) i.next();
			data.set (column.getField(), column.getDefaultValue());
		}		
	}
}
