// Stand-in for the IAIK JCE security provider (iaik.security.provider.IAIK), which no registry serves; the JDK's own providers do its work.
package iaik.security.provider;

import java.security.Provider;

/**
 * A provider without services of its own: registering it leaves every algorithm to the JDK's
 * providers.
 */
public class IAIK extends Provider {

	private static final long serialVersionUID = 1L;

	public IAIK() {
		super( "IAIK", "1.0", "Stand-in for the IAIK provider; algorithms come from the JDK's providers" );
	}

}
