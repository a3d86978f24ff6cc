/*
 * Runs JavaScript through Rhino and backs a "Script Interpreter" view that can also hand scripts
 * to BeanShell, Groovy or a Java runner. JavaScript text, from a string or from a file under the
 * scripts directory, is filtered by Preprocessor. It is then evaluated in a per-thread scope whose
 * prototype is one sealed scope of standard objects. Calls go start, then exportObject and run,
 * perform or execute, then stop, which drops the thread's scope and exits the context that start
 * entered. Script errors reach the view's Output field when the scope holds a "view" object, and
 * otherwise go to the log or an InterpreterException.
 */
package com.cyteto.v20.scripting;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.common.constants.ScriptingEngine;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.scripting.groovy.GroovyUtils;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.exception.ExceptionFormatter;
import com.cyteto.v20.util.os.OsUtils;
import com.cyteto.v20.util.thread.ThreadInfo;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Interpreter {

    
    
    public static Gui5Ref REF = new Gui5Ref(  "scr" );

    protected Application application;
    /**
     * Objects registered by addDefaultObject; every start exports each of them into the calling
     * thread's scope under its key.
     */
    protected Hashtable<String,Object> defaultObjects;
    /**
     * Built once in the constructor with Rhino's standard objects, sealed so scripts cannot change
     * them; every thread scope uses it as prototype.
     */
    private ScriptableObject sharedScope;
    /**
     * One top-level scope per thread, created on first use by getScope, so variables a script
     * defines stay visible to later scripts on the same thread until stop removes the scope.
     */
    private Hashtable<Thread,Scriptable> scopesByThread;

    /**
     * Receives the view's button actions for this interpreter; createView installs it as the
     * view's listener.
     */
    private ActionListenerHelper actionListenerHelper = new ActionListenerHelper( this );


    private static final String SCRIPT_DIR = "scripts";

    public static final String ICON = "fff_page_white_code";
    public static final LocalizeableObject CAPTION = Loc.name( "Script Interpreter" );



    public Interpreter( Application application ) {
        this.application = application;
        defaultObjects = new Hashtable();
        scopesByThread = new Hashtable();

        // A context is entered only to build the shared scope and is exited right after.
        Context context = Context.enter();
        sharedScope = context.initStandardObjects(null, true);
        Context.exit();
    }


    public void addDefaultObject( String name, Object object ) {
        defaultObjects.put( name, object );
    }


    /**
     * Starts the interpreter
     */
    public void start() {
        Context context = Context.enter();

        try {
            Scriptable scope = context.newObject( sharedScope );
            scope.setPrototype( sharedScope );
            scope.setParentScope( null );
        }
        catch( Exception ex ) {
            application.log( ex );
        }

        // Exporting goes through getScope, so the defaults land in the calling thread's scope.
        Enumeration<String> e = defaultObjects.keys();
        while( e.hasMoreElements() ) {
            String name = e.nextElement();
            exportObject( name, defaultObjects.get(name) );
        }
    }



    /**
     * Stops the interpreter
     */
    public void stop() {
        // Removing the scope first means the next start on this thread begins without variables
        // from this run; the exit pairs with the enter in start.
        removeScope();
        Context.exit();
    }



    public void exportObject( String name, Object object ) {
        Context context = Context.enter();
        Scriptable scope = getScope( context );
        // Context.toObject wraps the Java object for JavaScript, so after exportObject("out",
        // System.out) a script can call out.println.
        Scriptable args = Context.toObject( object, scope );
        scope.put( name, scope, args);
    }


    
    public Object loadAndRun( String name, String scriptFile )
        throws InterpreterException {
        return loadAndRun( name, scriptFile, true );
    }
    

    /**
     * A file name may carry a target after "#": "report.js#summary" reads scripts/report.js when
     * fromScriptsDirectory is true and starts at its "//#target summary" line. A read failure is
     * logged and gives null.
     */
    public Object loadAndRun( String name, String scriptFile,
            boolean fromScriptsDirectory )
        throws InterpreterException {

        File file = load( scriptFile, fromScriptsDirectory );
        try {
            return run( name, new Preprocessor(
                    new FileInputStream( file ),
                    getTarget( scriptFile )) );
        }
        catch( IOException ex ) {
            application.log( ex );
        }

        return null;
    }


    
    /**
     * Returns the text after the first "#", or null when there is none.
     */
    private String getTarget( String scriptFile ) {
        if( scriptFile.indexOf( "#" ) != -1 ) {
            return scriptFile.substring( scriptFile.indexOf( "#" ) + 1 );
        }
        else {
            return null;
        }
    }
    
    
    
    /**
     * Trims the name, drops any "#target" part and, if asked, prefixes the scripts directory
     * before resolving with Fullname: " util.js#init " becomes scripts/util.js.
     */
    private File load( String scriptFile, boolean fromScriptsDirectory ) {
        if( scriptFile != null ) {
            scriptFile = scriptFile.trim();
        }
        if( scriptFile.indexOf( "#" ) != -1 ) {
            scriptFile = scriptFile.substring( 0, scriptFile.indexOf( "#" ) );
        }
        if( fromScriptsDirectory ) {
            scriptFile = SCRIPT_DIR + "/" + scriptFile;
        }
        return new File( Fullname.fullname( scriptFile ) );
    }


    
    public Object run(
            String name,
            String script
    ) throws InterpreterException {
        return run( name, script, null );
    }
    
    
    public Object run(
            String name,
            String script,
            String target
    ) throws InterpreterException {

        // A null script and a failure reading the in-memory text both yield null without
        // evaluating anything.
        if( script != null ) {
            try {
                return run( name, new Preprocessor(
                        new ByteArrayInputStream( script.getBytes() ),
                        target ) );
            }
            catch( IOException ex ) {
                return null;
            }
        }
        else {
            return null;
        }

    }
    
    
    

    /**
     * Runs a script
     */
    public Object run( String name, Preprocessor preprocessor )
        throws InterpreterException, IOException {
        Object result = null;
        // Only lines that Preprocessor lets through are joined, each ended by "\n", before perform
        // evaluates them.
        StringBuffer code = new StringBuffer();
        for( String line = preprocessor.next(); line != null; line = preprocessor.next() ) {
            code.append( line + "\n" );
        }
        perform( name, code.toString() );
        
        return result;
    }



    public Object perform( String name, String code )
            throws InterpreterException, IOException {

        Object result = null;
        Context context = Context.enter();
        Scriptable scope = getScope( context );

        try {
            result = context.evaluateString( scope, code, name, 1, null );
        }

        catch(JavaScriptException ex) {
            // A "view" entry exists only when a caller exported one under that name; the cast
            // assumes it wraps a View.
            if( scope.has( "view", scope ) ) {
                View view = (View) ((NativeJavaObject) scope.get( "view", scope )).unwrap();

                // Without a document holding an Output value the error can only be logged and
                // rethrown; the logged item is the thrown Exception itself when there is one.
                if( view.getDocument() == null
                        || ! view.getDocument().hasValue( "Output" ) ) {

                    if( ex.getValue() instanceof Exception ) {
                        application.log( (Exception) ex.getValue() );
                    }
                    else {
                        application.log( ex );
                    }
                    throw new InterpreterException( ex.toString() );
                }
                else {
                    if( ex.getValue() != null
                            && ex.getValue() instanceof Throwable ) {

                        // A BsmException contributes its message localized for the application;
                        // the Output text is that message followed by the stack trace.
                        String message = null;
                        if( ex.getValue() instanceof BsmException ) {
                            message = ((BsmException) ex.getValue()).getLocalizedMessage( application );

                        }
                        else {
                            message = ((Throwable) ex.getValue()).getMessage();
                        }

                        StringWriter sw = new StringWriter();
                        sw.write( message );

                        ((Throwable) ex.getValue()).printStackTrace( new PrintWriter( sw ) );
                        view.getDocument().setValue( "Output",
                                new Value( sw.toString() ) );
                    }
                    else {
                        StringWriter sw = new StringWriter();
                        ex.printStackTrace( new PrintWriter( sw ) );
                        view.getDocument().setValue( "Output",
                                new Value( ex.toString() + sw.toString() ) );
                    }
                }
            }
            else {
                // Without a view, a thrown Throwable is passed to ExceptionFormatter and not
                // rethrown, so perform then returns null; any other thrown value becomes an
                // InterpreterException.
                if( ex.getValue() != null
                        && ex.getValue() instanceof Throwable ) {
                    ExceptionFormatter.handle( application, (Throwable) ex.getValue() );
                }
                else {
                    throw new InterpreterException( ex.toString() );
                }
            }
        }

        return result;
    }





        
    /**
     * Reads from the scripts directory with the same "#target" handling and preprocessing as
     * loadAndRun, then compiles; a read failure is logged and gives null.
     */
    public CompiledScript loadAndCompile( String name, String scriptFile ) {
        File file = load( scriptFile, true );
        try {
            Preprocessor preprocessor = new Preprocessor( new FileInputStream( file ),
                    getTarget( scriptFile ) );
            StringBuffer code = new StringBuffer();
            for( String line = preprocessor.next(); line != null; line = preprocessor.next() ) {
                code.append( line + "\n" );
            }
            return compile( name, code.toString() );
        }
        catch( IOException ex ) {
            application.log( ex );
        }
        return null;
    }

    
    
    
    /**
     * Compiles against the calling thread's scope; if reading the code fails, the error is logged
     * and the returned wrapper holds null.
     */
    public CompiledScript compile( String name, String code ) {
        Context context = Context.enter();
        Scriptable scope = getScope( context );
        Script script = null;
        try {
            script = context.compileReader( scope, new StringReader( code ), name, 1, null );
        }
        catch( IOException ex ) {
            application.log( ex, "Error compiling script" );
        }
        return new CompiledScript( script );
    }

    
    
    public Object execute( CompiledScript compiledScript )
            throws InterpreterException, IOException {
        return execute( compiledScript, null );
    }



    /**
     * Runs a compiled script in the calling thread's scope and routes errors as perform does. Here
     * Output must be non-null rather than merely present, and only the stack trace is written
     * there.
     */
    public Object execute( CompiledScript compiledScript, Object source )
            throws InterpreterException, IOException {

        Object result = null;
        Context context = Context.enter();
        Scriptable scope = getScope( context );

        try {
            result = compiledScript.getScript().exec( context, scope );
        }
        catch(JavaScriptException ex) {
            if( scope.has( "view", scope ) ) {
                View view = (View) ((NativeJavaObject) scope.get( "view", scope )).unwrap();

                if( view.getDocument() == null
                        || view.getDocument().getValue( "Output" ) == null ) {
                    application.log( ex );
                    throw new InterpreterException( ex.toString() );
                }
                else {
                    if( ex.getValue() != null
                            && ex.getValue() instanceof Throwable ) {
                        StringWriter sw = new StringWriter();
                        ((Throwable) ex.getValue()).printStackTrace( new PrintWriter( sw ) );
                        view.getDocument().setValue( "Output",
                                new Value( sw.toString() ) );
                    }
                    else {
                        StringWriter sw = new StringWriter();
                        ex.printStackTrace( new PrintWriter( sw ) );
                        view.getDocument().setValue( "Output",
                                new Value( ex.toString() + sw.toString() ) );
                    }
                }
            }
            else {
                if( ex.getValue() != null
                        && ex.getValue() instanceof Throwable ) {
                    ExceptionFormatter.handle( application, (Throwable) ex.getValue() );
                }
                else {
                    throw new InterpreterException( ex.toString() );
                }
            }
        }

        return result;
    }



    /**
     * Runs a shell
     */
    public Object runShell() {

        Object result = null;
        Context context = Context.enter();
        Scriptable scope = getScope( context );

        BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
        System.out.println( "Interpreter Command Line Shell" );
        System.out.println( "(to quit the shell type \"exit\")" );
        // Shell lines can print with out.println.
        exportObject( "out", System.out );
        
        while( true ) {
            try {
                System.out.print("> ");
                String line = in.readLine();
                
                // end of input closes the shell
                if( line == null )
                    break;
                
                if(    line.trim().toUpperCase().equals( "EXIT" ) )
                    break;
                
                result = context.evaluateString(
                        scope, line, "CommandLine", 1, null );
            }
            catch( Exception ex ) {
                System.out.println( ex );
            }
        }
        
        return result;
    }


    public Object runWindow() {
        return runWindow( "" );
    }


    public View createView() {
        return createView( "" );
    }


    public Object runWindow( String script ) {

        application.showView( createView( script ) );

        return null;
    }



    /**
     * Builds a view over a new document with the fields Script, ScriptFile, Engine and Output;
     * reload(null) first refills the Scriptfiles collection that the ScriptFile field takes its
     * choices from.
     */
    public View createView( String script ) {

        View view = application.getViewManager().createView();
        view.setShowInTimeline( true );
        view.setIcon( ICON );

        reload( null );
        
        Document document = new Document( application );
        document.addValue( "Script", script );
        document.setProperty( "Script", "Size", 1000000 );

        document.addValue( "ScriptFile", "" );
        document.setProperty( "ScriptFile", "Collection",  "Scriptfiles" );
        
        document.addValue( "Engine", ScriptingEngine.DEFAULT.getName() );
        document.setProperty( "Engine", "Collection",  "ScriptingEngine" );

        document.addValue( "Output", "", false );
        document.setProperty( "Output", "Size", 1000000 );

        // Turns off CharacterCounter for every field of the document.
        for( int s=0; s<document.size(); s++ ) {
            document.setProperty( s, "CharacterCounter", new Value( false ) );
        }

        view.setDocument( document );

        // A counter kept in application data under this class name numbers the views: the first is
        // "Script Interpreter", the third "Script Interpreter (3)" with ref suffix "3".
        Integer count = (Integer) application.getData( getClass().getName() );
        if( count == null ) count = 0;
        count++;
        application.putData( getClass().getName(), count );

        if( count > 1 ) {
            view.setName( "Script Interpreter (" + count + ")" );
            view.setCaption( Loc.name( "Script Interpreter" ).append(
                    " (" + count + ")" ).toString( application ) );
            view.setRef( REF.newInstance( "" + count ) );
        }
        else {
            view.setName( "Script Interpreter" );
            view.setCaption( CAPTION.toString( application ) );
            view.setRef( REF.newInstance( "" ) );
        }
        
        view.setBackgroundColor( Color.WHITE );

        Geometry g = new Geometry( 1, 1, -1, 0 );

        // The button commands "actionEvent:Execute", "Reload", "Load" and "Clear" correspond to
        // the public action methods below that take an ActionEvent and a View.
        ViewComponent c = view.addButton( g = g.next(), application.getCaption( "System", "Execute" ), null, null, "actionEvent:Execute" );
        c = view.addButton( g = g.next(), null, "famfamfam/arrow_refresh.png", application.getCaption( "Tooltip", "Reload" ), "actionEvent:Reload" );
        c = view.addField( g = g.next(), "ScriptFile" );
        c = view.addButton( g = g.next(), application.getCaption( "System", "Load" ), null, null, "actionEvent:Load" );
        c = view.addSpace( g = g.next() );
        c.setWidth( "20" );
        c = view.addField( g = g.next(), "Engine" );
        c = view.addButton( g = g.next(), application.getCaption( "System", "Clear" ), null, null, "actionEvent:Clear" );

        // The toolbar fills one row cell by cell; the script, label and output rows each start a
        // new line after the resize.
        g = g.resize( 7, 1 );
        c = view.addField( g = g.newLine(), "Script" );
        ((FieldComponent) c).setTextRows( 15 );
        ((FieldComponent) c).setTextColumns( 180 );
        c = view.addLabel( g = g.newLine(), "Output" );
        c = view.addField( g = g.newLine(), "Output" );
        ((FieldComponent) c).setTextRows( 40 );
        ((FieldComponent) c).setTextColumns( 180 );

        view.setActionListener( actionListenerHelper );

        return view;
    }
    
    
    
    
    /**
     * Clears the Scriptfiles collection and adds every plain file found in the scripts directory,
     * so a missing directory leaves it empty. With a view under GUI5 the ScriptFile dropdown is
     * refreshed as well.
     */
    private void reload( View view ) {
        ValueList scriptfiles = application.getCollectionManager().getCollection( "Scriptfiles" );
        scriptfiles.clear();

        File scriptdir = new File( Fullname.fullname( SCRIPT_DIR ) );
        String[] filenames = null;
        if( scriptdir.exists() ) {
            filenames = scriptdir.list();
            for( String filename : J.iterable(filenames) ) {
                if( ! new File( Fullname.fullname( SCRIPT_DIR + "/" + filename ) ).isDirectory() ) {
                    scriptfiles.add( new Value( filename ) );
                }
            }
        }        

        if( view != null ) {
            if( application.gui5() ) {
                GUI5.updateDropdown( view, "ScriptFile" );
            }
        }
    }
    
    
    

    /**
     * Returns the scope for this thread, if does not exist a new scope
     * is created
     */
    private Scriptable getScope( Context context ) {

        // Scopes are created lazily per thread with the shared scope as prototype and no parent,
        // which makes each a top-level scope that still sees the standard objects.
        Scriptable scope = scopesByThread.get( Thread.currentThread() );
        
        if( scope == null ) {
            try {
                scope = context.newObject( sharedScope );
                scope.setPrototype( sharedScope );
                scope.setParentScope( null );
            }
            catch( Exception ex ) {
                application.log( ex );
            }

            scopesByThread.put( Thread.currentThread(), scope );
        }

        return scope;
    }



    /**
     * Removes the scope for this thread from the scopes table
     */
    private void removeScope() {
        scopesByThread.remove( Thread.currentThread() );
    }



    public void clear( ActionEvent actionEvent, View view ) {
        view.getDocument().setValue( "Script", "" );
        view.getDocument().setValue( "Output", "" );
    }


    
    /**
     * Loads the chosen file from the scripts directory into Script and picks Engine from the
     * extension, ignoring case; other extensions leave Engine as it was. A read error is shown in
     * Output.
     */
    public void load( ActionEvent actionEvent, View view ) {
        Document document = view.getDocument();
        String filename = document.stringValue( "ScriptFile" );
        
        if( filename != null ) {
            File file = new File( Fullname.fullname( SCRIPT_DIR + "/" + filename ) );
            if( file.exists() ) {
                try {
                    BufferedReader fin = new BufferedReader( new FileReader( file ) );
                    // The file length only sizes the buffer; lines are rejoined with "\n" whatever
                    // their original ending.
                    StringBuffer text = new StringBuffer( (int) file.length() );
                    for( String line = fin.readLine(); line != null; line = fin.readLine() ) {
                        text.append( line );
                        text.append( "\n" );
                    }
                    document.setValue( "Script", new String( text ) );

                    fin.close();
                }
                catch( IOException ex ) {
                    document.setValue( "Output", ex.toString() );
                }

                if( filename.toLowerCase().endsWith( ".js" ) ) {
                    document.setValue( "Engine", ScriptingEngine.JS.getName() );
                }
                else if( filename.toLowerCase().endsWith( ".bsh" ) ) {
                    document.setValue( "Engine", ScriptingEngine.BSH.getName() );
                }
                else if( filename.toLowerCase().endsWith( ".groovy" ) ) {
                    document.setValue( "Engine", ScriptingEngine.GROOVY.getName() );
                }
                else if( filename.toLowerCase().endsWith( ".java" ) ) {
                    document.setValue( "Engine", ScriptingEngine.JAVA.getName() );
                }
            }
        }
    }


    
    /**
     * Refills the file list and redisplays the view so the dropdown shows it.
     */
    public void reload( ActionEvent actionEvent, View view ) {
        reload( view );
        view.redisplay();
    }
    
    
    
    /**
     * Runs the Script text with the selected engine and writes everything printed to out,
     * including any stack trace, into Output at the end, replacing its previous text.
     */
    public void execute( ActionEvent actionEvent, View view ) {

        Document document = view.getDocument();
        String script = document.stringValue( "Script" );
        if( script != null ) {

            ScriptingEngine engine = ScriptingEngine.DEFAULT;
            try {
                engine = ScriptingEngine.forName( document.stringValue( "Engine" ) );
            }
            catch( ClassNotFoundException ex ) {
                // keeps the default engine
            }

            StringWriter outWriter = new StringWriter();
            PrintWriter out = new PrintWriter( outWriter );

            // The ScriptFile value names the run for ThreadInfo, the Java runner and Rhino; only
            // the JavaScript branch substitutes "Script" for null.
            String scriptName = document.stringValue( "ScriptFile" );
            
            if( engine == ScriptingEngine.BSH ) {
                // A fresh BeanShell interpreter per run sees application, view, out and os; its
                // namespace is cleared and ThreadInfo's script mark ended even when the script
                // fails.
                bsh.Interpreter bshInterpreter = new bsh.Interpreter();

                try {
                    bshInterpreter.set( "application", application );
                    bshInterpreter.set( "view", view );
                    bshInterpreter.set( "out", out );
                    bshInterpreter.set( "os", new OsUtils() );

                    ThreadInfo.startScript( scriptName );
                    bshInterpreter.eval( BshUtils.addStandardImports( script ) );
                }
                catch( Throwable ex ) {
                    ex.printStackTrace( out );
                }
                finally {
                    ThreadInfo.endScript();
                    bshInterpreter.getNameSpace().clear();
                }
            }
            else if( engine == ScriptingEngine.JAVA ) {
                try {
                    // Java source goes to BshUtils.runAsClass with the view and out wrapped in
                    // ContextParameters.
                    BshUtils.runAsClass( scriptName, script, new ContextParameters( view, out ), true );
                }
                catch( Throwable ex ) {
                    ex.printStackTrace( out );
                }
            }
            else if( engine == ScriptingEngine.GROOVY ) {
                try {
                    GroovyUtils.eval( script, new ContextParameters( view, out ) );
                }
                catch( Throwable ex ) {
                    ex.printStackTrace( out );
                }
            }
            else if( engine == ScriptingEngine.JS ) {
                if( scriptName == null ) scriptName = "Script";
                 
                try {
                    // start and stop bracket the run, so each Execute uses a fresh thread scope
                    // holding the default objects plus out. No "view" is exported, so perform
                    // sends a thrown Throwable to ExceptionFormatter and turns other thrown values
                    // into an InterpreterException that lands in out.
                    start();
                    exportObject( "out", out );
                    run( scriptName, script );
                }
                catch( Throwable ex ) {
                    ex.printStackTrace( out );
                }
                finally {
                    stop();
                }
            }

            document.setValue( "Output", outWriter.toString() );
        }
    }
}
