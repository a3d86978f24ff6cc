package com.cyteto.v20.infomarket;

/**
 * "Besuchbare" Entität
 * 
 * Mögliche Implementierungen sind 1) ein erfundener Link in SimpleMarket, z.B.
 * zu einer Kategorie, oder 2) ein Keyword
 * 
 */
public interface Visitable {

	/**
	 * Name used for lookups; InfoMarketClient locks by this text.
	 */
	public String getKeyWord();

	/**
	 * Overload taking a Visitable, not an override of Object.equals.
	 */
	public boolean equals(Visitable o);

	public boolean exists();

	/**
	 * Liefert die ID innerhalb der Datenbank. Darf niemals null sein!
	 * 
	 */
	public String getId();

}
