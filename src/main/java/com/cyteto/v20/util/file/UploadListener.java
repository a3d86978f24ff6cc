/*
 * Callback given the application and the files once an upload has finished.
 */
package com.cyteto.v20.util.file;

import com.cyteto.v20.application.Application;

import java.io.File;
import java.util.Collection;

public interface UploadListener {


    public void uploadFinished(Application app, Collection<File> files);
}
