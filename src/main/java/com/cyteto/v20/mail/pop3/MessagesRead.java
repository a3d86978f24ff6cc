/*
 * Tracks which POP3 message ids have already been seen for one account. The ids are held in memory
 * and mirrored to a text file, one id per line. The file name is built from the account's server
 * and user, cleaned and given a fixed extension, inside a base directory. The constructor loads
 * any existing file; removeAllMessagesBut and wasSeen with markAsSeen rewrite the whole file,
 * while removeAll deletes it. The static removeAllAccountsBut deletes id files that belong to none
 * of the given accounts.
 */
package com.cyteto.v20.mail.pop3;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.mail.Pop3Account;
import com.cyteto.v20.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores the 'read' state of POP emails.
 *
 */
public class MessagesRead {


    /**
     * Marks id files, and removeAllAccountsBut relies on it to decide which files in the base
     * directory it may delete.
     */
    private static final String FILE_EXTENSION = ".message_ids";


    /**
     * Default directory under which the ids are stored.
     */
    public static final String DEFAULT_BASE_DIR = "data/pop3";


    private Set<String> messageIds = new HashSet<>();
    
    private File file;
    
    
    

    public MessagesRead( File baseDir, Pop3Account pop3Account ) {

        file = createFile( baseDir, pop3Account );
        
        load();

    }



    /**
     * The same account always maps to the same file, which lets removeAllAccountsBut rebuild the
     * expected paths to decide what to keep.
     */
    private static File createFile(  File baseDir, Pop3Account pop3Account ) {

        String fileName = pop3Account.getPop3Server().getServer() + "_" + pop3Account.getUser();
        
        fileName = FileUtils.cleanFileName( fileName );
        
        fileName += FILE_EXTENSION;
        
        return new File( baseDir, fileName );
        
    }
    


    /**
     * Checks if the message id was seen or not.
     *
     * If markAsSeen is true, the message ID is marked as seen.
     *
     * @param messageId the message-id from the mail header to test for.
     *
     * @return <code>true</code> if the message id was previously under consideration.
     */
    public synchronized boolean wasSeen( String messageId, boolean markAsSeen ) {
        
        // Reflects the state before this call, so marking a new id still returns false.
        boolean wasSeen = messageIds.contains( messageId );
        
        if( markAsSeen ) {
            
            messageIds.add( messageId );
            
            // Stores even when the id was already present, so every marked call rewrites the file.
            store();
            
        }
        
        return wasSeen;
        
    }
    

    
    /**
     * Removes all message ids but the given list of ids.
     */
    public synchronized void removeAllMessagesBut( Collection<String> existingIds ) {

        // Ids are collected first and removed afterwards, because removing from messageIds while
        // iterating over it would throw ConcurrentModificationException.
        Set<String> removed = new HashSet<>();
        
        for( String id : messageIds ) {
            
            if( !existingIds.contains( id ) ) {
                
                removed.add( id );
                
            }
            
        }
        
        // Skips the file write when nothing was removed.
        if( removed.size() > 0 ) {
            
            messageIds.removeAll( removed );
            
            store();
            
        }
        
    }
    

    
    /**
     * Removes all message ids and deletes the stored file.
     */
    public synchronized void removeAll() {

        messageIds.clear();
        
        if( file.exists() ) {
            
            file.delete();
            
        }
        
    }
    

    
    private void load() {
        
        // A missing file means no ids yet. A read error is logged and keeps whatever ids were read
        // before it.
        if( file.exists() ) {

            BufferedReader in = null;
            
            try {

                in = new BufferedReader( new FileReader( file ) );
                
                String line = in.readLine();
                
                while( line != null ) {
                    
                    messageIds.add( line );
                                        
                    line = in.readLine();
                    
                }
                
            } catch( IOException ex ) {
                
                BsmLogger.logger.fatal( "Cannot load pop message ids", ex );
                
            } finally {

                if( in != null ) {
                    
                    try {
                        
                        in.close();
                        
                    } catch( Exception ex ) {
                        
                    }
                    
                }
                
            }
            
        }
        
        
    }

    
    
    private void store() {

        PrintWriter out = null;
        
        try {
            
            // Creates the base directory on the first write.
            file.getParentFile().mkdirs();

            // FileWriter truncates the file, so the old content is replaced by the current set
            // rather than appended to.
            out = new PrintWriter(
                new FileWriter( file )
            );
            
            for( String id : messageIds ) {
                
                out.println( id );
                
            }
            
        } catch( IOException ex ) {
            
            BsmLogger.logger.fatal( "Cannot store pop message ids", ex );
            
        } finally {

            if( out != null ) {

                try {
                    
                    out.close();
                    
                } catch( Exception ex ) {
                    
                }
                
            }
            
        }
        
    }



    public static void removeAllAccountsBut( File baseDir, Collection<Pop3Account> existingAccounts ) {

        Set<File> keepFiles = new HashSet<>();
        
        for( Pop3Account account : existingAccounts ) {
            
            keepFiles.add( createFile( baseDir, account ) );
            
        }
        
        if( baseDir.exists() ) {
            
            // Only regular files with the id extension are considered; other files and
            // subdirectories are left alone.
            for( File file : baseDir.listFiles() ) {
                
                if( file.isFile() && file.getName().endsWith( FILE_EXTENSION ) ) {
                    
                    // The comparison works because createFile builds the same path for an account,
                    // and File.equals compares paths.
                    if( !keepFiles.contains( file ) ) {
                        
                        try {
                            
                            file.delete();
                            
                        } catch( Exception ex ) {
                            
                        }
                        
                    }
                    
                }
                
            }
            
        }
        
    }
    

    
}
