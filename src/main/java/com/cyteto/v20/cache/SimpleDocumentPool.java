package com.cyteto.v20.cache;

import com.cyteto.v20.application.Application;

public class SimpleDocumentPool {
	
	public static DocumentPool getInstance( Application application, DocumentPoolConfig documentPoolConfig ) {
		// parameters are ignored, the server's pool is returned
		return DocumentPool.getInstance();
	}
	

}
