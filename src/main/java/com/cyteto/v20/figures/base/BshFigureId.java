/*
 * A figure id that also carries the script file it is computed from, and it hands out a
 * BshFigureFactory bound to that file and to itself.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.J;
import com.cyteto.v20.figures.FigureFactory;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;

import java.io.File;

public class BshFigureId extends SimpleFigureId {

	private static final long serialVersionUID = 1L;
	private File bshFile;

	public BshFigureId( File bshFile, FigureType figureType,
			FigureSource figureSource, String documentType ) {
		super(figureType, figureSource, documentType);
		this.bshFile = bshFile;
	}
	
	public boolean equals(Object o) {
		// Two ids are equal only when both are BshFigureId with the same script file and the same
		// toString text. An instance of any other class never equals this one.
		if( o instanceof BshFigureId ) {
			return J.equal(bshFile, ((BshFigureId) o).bshFile) &&
					J.equal( toString(), ((BshFigureId) o).toString() );
		}
		else {
			return false;
		}
	}

	public FigureFactory createFactory() {
		return new BshFigureFactory( bshFile, this );
	}
}
