package com.cyteto.v20.profiler.memory;

import com.cyteto.v20.profiler.memory.IObjectProfileNode.INodeVisitor;

import java.io.PrintWriter;
import java.text.DecimalFormat;

/**
 * Visitors for {@link IObjectProfileNode#traverse}.
 */
public class ObjectProfileVisitors {


    /**
     * Prints one line per node, indented by its depth: size, share of the root's size, name and
     * type, e.g. "  160 (40.0%) -> items : ArrayList".
     *
     * @param indent per level, "  " if null
     * @param format of the share, "0.0%" if null
     */
    public static INodeVisitor newDefaultNodePrinter( final PrintWriter out, final String indent,
            final DecimalFormat format, final boolean shortClassNames ) {

        final String step = indent == null ? "  " : indent;
        final DecimalFormat percent = format == null ? new DecimalFormat( "0.0%" ) : format;
        return new INodeVisitor() {

            public void previsit( IObjectProfileNode node ) {
                StringBuilder line = new StringBuilder();
                for( int i = 1; i < node.pathlength(); i++ )
                    line.append( step );
                int total = node.root().size();
                line.append( node.size() ).append( " (" )
                    .append( percent.format( total == 0 ? 0 : (double) node.size() / total ) ).append( ") -> " )
                    .append( node.name() );
                if( node.object() != null )
                    line.append( " : " ).append( ObjectProfiler.typeName( node.object().getClass(), shortClassNames ) );
                if( node.refcount() > 1 )
                    line.append( ", refcount=" ).append( node.refcount() );
                out.println( line );
                out.flush();
            }

            public void postvisit( IObjectProfileNode node ) {
            }

        };

    }


}
