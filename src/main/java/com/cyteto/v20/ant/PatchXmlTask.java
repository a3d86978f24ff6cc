/*
 * An Ant task that hands its patchDir and diffDir paths and its recursive flag to
 * DocumentUtils.patchXml. It first gives log4j a basic configuration. Any failure is logged
 * through BsmLogger and rethrown as a BuildException.
 */
package com.cyteto.v20.ant;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.util.DocumentUtils;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class PatchXmlTask extends Task {

    private String patchDir;
    private String diffDir;
    private boolean recursive;
    
    @Override
    public void execute() throws BuildException {
        
        // Runs on each execute, so the error logged below has a console appender even without a
        // log4j configuration file.
        BasicConfigurator.configure();
        
        // new File throws NullPointerException for an unset attribute, and that happens before the
        // try, so such an error is not logged.
        File patchDirFile = new File(patchDir);
        File diffDirFile = new File(diffDir);
        
        try {
            DocumentUtils.patchXml(patchDirFile, diffDirFile, recursive);
        } catch (Exception ex) {
            BsmLogger.logger.error("Error while patching xml documents", ex);
            // The whole exception is kept as the cause here.
            throw new BuildException(ex);
        }
    }


    public String getPatchDir() {
        return patchDir;
    }


    public void setPatchDir(String patchDir) {
        this.patchDir = patchDir;
    }


    public String getDiffDir() {
        return diffDir;
    }


    public void setDiffDir(String diffDir) {
        this.diffDir = diffDir;
    }


    public boolean getRecursive() {
        return recursive;
    }


    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }
}
