/*
 * Priority holder that QueueEntry ordering reads and Queue may reassign.
 */
package com.cyteto.v20.queue;

public class Execution {
    
    
    public Priority priority = Priority.STANDARD;


}
