package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.util.StringUtils;

import java.io.File;

import javax.servlet.ServletContext;

public class BackportUtils {

    /**
     * Example: a real path ending in ".../webapps/bsm" gives "/bsm"; this depends on the container
     * returning a file system path.
     */
    public static String getContextPath( ServletContext ctx ){
        // The context path is derived from the last segment of the real path
        String path = "/" + StringUtils.afterLast( ctx.getRealPath( "" ), File.separator );
        return path;
    }
   
}
