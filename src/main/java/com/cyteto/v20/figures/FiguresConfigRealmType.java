/*
 * A type-safe enumeration with the single constant FIGURES_CONFIG, whose ordinal comes from a
 * static counter that each new instance increments. VALS lists the constants in ordinal order, so
 * readResolve can map a deserialized copy back to the shared constant. forName, has and getAll
 * search or expose that same array. getDefaultImplementation maps the constant to
 * FiguresConfigImpl and returns null for anything else.
 */
package com.cyteto.v20.figures;

public class FiguresConfigRealmType
	implements
		com.cyteto.v20.entity.EntityType,
		com.cyteto.v20.entity.EntityTypes,
		Comparable,
		java.io.Serializable {

	private final String name;

	private static int nextOrdinal = 0;

	private final int ordinal = nextOrdinal++;

	private FiguresConfigRealmType(String name) {

		this.name = name;

	}

	@Override
	public String getName() {

		return name;

	}

	@Override
	public String toString() {

		return getName();

	}

	@Override
	public int compareTo(Object o) {

		return ordinal - ((FiguresConfigRealmType) o).ordinal;

	}

	/** Choice of a FiguresConfig. */
	public static final FiguresConfigRealmType FIGURES_CONFIG = new FiguresConfigRealmType("FiguresConfig");

	/**
	 * Entries must stay in declaration order, because readResolve uses each ordinal as an index
	 * into this array.
	 */
	private static final FiguresConfigRealmType[] VALS = new FiguresConfigRealmType[]{FIGURES_CONFIG,};

	private Object readResolve() throws java.io.ObjectStreamException {
		return VALS[ordinal];
	}

	public static FiguresConfigRealmType forName(String name) throws ClassNotFoundException {

		for (int i = 0; i < VALS.length; i++) {
			if (VALS[i].name.equals(name)) {
				return VALS[i];
			}
		}

		// A null or unknown name ends up here, since equals(null) is false for every entry.
		throw new ClassNotFoundException("Invalid FiguresConfigRealmType name: '" + name + "'");

	}

	@Override
	public com.cyteto.v20.entity.EntityType get(String s) throws ClassNotFoundException {

		return forName(s);

	}

	@Override
	public Class getDefaultImplementation() {

		if (this == FIGURES_CONFIG) {
			return com.cyteto.v20.figures.impl.FiguresConfigImpl.class;
		}

		return null;
	}

	@Override
	public java.util.List getAll() {

		return java.util.Arrays.asList(VALS);

	}

	public static FiguresConfigRealmType[] all() {

		return VALS;

	}

	@Override
	public boolean has(String name) {

		for (int i = 0; i < VALS.length; i++) {

			if (VALS[i].getName().equals(name)) {
				return true;
			}

		}

		return false;

	}


}
