package com.cyteto.v20.util.lang;

/**
 * Generic object size detector.
 */
public class Sizeof {

    /**
     * Estimates the heap size of one object created by the given factory.
     */
    public static int sizeof( ObjectFactory factory ) {
        // Warm up all classes/methods we will use
        Runtime runtime = Runtime.getRuntime();
        // Warms up the GC and memory calls so that their own allocations do not count towards the
        // measurement.
        runGC( runtime );
        usedMemory( runtime );

        // Array to keep strong references to allocated objects
        final int COUNT = 100000;
        // Keeps strong references so the measured objects stay alive until the heap is read
        // afterwards.
        Object[] objects = new Object[ COUNT ];

        long heap1 = 0;

        // Create COUNT+1 objects; the first one is a warm-up object and is discarded
        for ( int i = -1; i < COUNT; i++ ) {
            Object object = null;

            // This is where our class is instantiated
            object = factory.create();

            // Index -1 is the warm-up object; the baseline heap is taken after it is dropped, so
            // class loading done by the first create call is excluded.
            if ( i >= 0 ) {
                objects[i] = object;
            } else {
                object = null; //Discard the warm-up object
                runGC( runtime );
                heap1 = usedMemory( runtime );
            }
        }
        runGC( runtime );
        long heap2 = usedMemory( runtime );
        // The average bytes per object is rounded; for example, a delta of 1600000 bytes over
        // 100000 objects gives 16.
        final int size = Math.round( ( ( float ) ( heap2 - heap1 ) ) / COUNT );
        System.out.println(
            "'before' heap: " + heap1 +
                ", 'after' heap: " + heap2
        );
        System.out.println(
            "heap delta: " + ( heap2 - heap1 ) +
                ", {" + objects[0].getClass() + "} size = " + size + " bytes"
        );
        // Drops the references so the measured objects can be collected once the method returns.
        for ( int i = 0; i < COUNT; i++ )
            objects[i] = null;
        objects = null;
        return size;
    }


    /*
     * Runs the garbage collector in a blocking manner: repeats finalization and
     * collection until the used memory no longer decreases.
     */
    private static void runGC( Runtime runtime ) {
        // Repeat the collection cycle several times
        for ( int r = 0; r < 4; ++r ) _runGC( runtime );
    }

    /**
     * Keeps collecting while used memory still shrinks, up to 500 rounds; starting from
     * Long.MAX_VALUE guarantees at least one round.
     */
    private static void _runGC( Runtime runtime ) {
        long usedMem1 = usedMemory( runtime );
        long usedMem2 = Long.MAX_VALUE;
        for ( int i = 0; ( usedMem1 < usedMem2 ) && ( i < 500 ); ++i ) {

            runtime.runFinalization();
            runtime.gc();
            Thread.yield();

            usedMem2 = usedMem1;
            usedMem1 = usedMemory( runtime );
        }
    }

    private static long usedMemory( Runtime runtime ) {
        return runtime.totalMemory() - runtime.freeMemory();
    }

}
