/*
 * Wraps a Rhino top-level scope so Java code can evaluate scripts and read or write variables in
 * it. The scope is created lazily on first use from the shell Global, optionally preloaded with
 * bundled libraries, and every later call reuses it. cloneContext builds a child context whose
 * scope has the shared one as its prototype, so the clone sees shared definitions while new
 * top-level variables land in the clone's own object. Each entry point enters and exits a Rhino
 * Context around its work and selects interpreted mode.
 */
package ischool.dsa.scripting;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;
import ischool.dsa.utility.DSStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.tools.shell.Global;

public class JavaScriptContext {

	/**
	 * Null until getSharedScope builds it, unless a scope is passed to the second constructor.
	 */
	private Scriptable _top_scope;

	private Boolean _load_default_library = false;
	
	public JavaScriptContext(Boolean loadDefaultLibrary)
	{
		_top_scope = null ;
		_load_default_library = loadDefaultLibrary;
	}
	
	/**
	 * Leaves _load_default_library false; since the scope is already set, getSharedScope never
	 * rebuilds it or loads libraries.
	 */
	public JavaScriptContext(Scriptable scope)
	{
		_top_scope = scope;
	}
	
	public synchronized Object eval(Reader source, String sourceName)
			throws IOException {
		try {
			Context ctx = Context.enter();
			// Optimization level -1 makes Rhino interpret the script rather than compile it to
			// bytecode.
			ctx.setOptimizationLevel(-1);
			Scriptable scope = getSharedScope();
			return ctx.evaluateReader(scope, source, sourceName, 0, null);
		} finally {
			Context.exit();
		}
	}

	public Object eval(String source, String sourceName) {
		try {
			Context ctx = Context.enter();
			ctx.setOptimizationLevel(-1);
			Scriptable scope = getSharedScope();
			return ctx.evaluateString(scope, source, sourceName, 0, null);
		} finally {
			Context.exit();
		}
	}
	
	public Object eval(String source) {
		return eval(source,"JavaScriptContext.eval()");
	}

	public Object getLocalVariable(String varName) {
		// Returns Rhino's NOT_FOUND marker rather than null when the variable is undefined in this
		// scope.
		return getSharedScope().get(varName, getSharedScope());
	}

	public void putObject(String varName, Object obj) {
		Scriptable scope = getSharedScope();
		scope.put(varName, scope, obj);
	}

	public JavaScriptContext cloneContext()
	{
		Context jsctx = Context.enter();
		jsctx.setOptimizationLevel(-1);
		try
		{
			// The new object inherits from the shared scope, so lookups fall through to it, and
			// its parent is cleared so it acts as its own top-level scope.
			Scriptable scope = jsctx.newObject( this.getSharedScope()) ;
			scope.setPrototype( this.getSharedScope() );
			scope.setParentScope(null); // make sure we don't mess with the shared scope
			return new JavaScriptContext(scope);
		}finally{
			Context.exit();
		}		
	}
	
	public Scriptable getScope() {
		return getSharedScope();
	}

	private synchronized Scriptable getSharedScope() {
		// Built only once; later calls return the cached scope.
		if (_top_scope == null) {
			Context ctx = Context.enter();
			ctx.setOptimizationLevel(-1);
			                  			
			try {				
				Global global = new org.mozilla.javascript.tools.shell.Global(ctx);
				_top_scope = ctx.newObject(global);
				_top_scope.setPrototype(global);
				_top_scope.setParentScope(null); // make sure we don't mess with the shared scope

				if ( _load_default_library )
				{
					loadDefaultLibrary( ctx );
				}			
			}
			catch( DSAServerException ex )
			{
				// Clearing the half-built scope when a library fails to load makes the next call
				// retry construction instead of reusing an incomplete scope.
				_top_scope = null ;
				throw ex;
			}
			finally {
				Context.exit();
			}
		}
		return _top_scope;
	}

	private void loadDefaultLibrary( Context cx ) 
	{
		String[] libraryNames = new String[]{
				"xml2json.js"
		};
		
		for ( String jsname : libraryNames){
			try
			{
				Reader code = getJSLibraryReader(jsname);
				// Runs in the top-level scope so the library's global definitions are visible to
				// every later eval.
				cx.evaluateReader(_top_scope, code, jsname, 0, null);
				code.close();
			}catch( Exception ex )
			{
				// Any failure, including an unreadable resource, is wrapped as a
				// DSAServerException carrying code "104", which getSharedScope catches to reset
				// the scope.
				throw new DSAServerException(
						DSStatus.ServiceExecutionError(),
						new DSAServiceException(
								this, "104", ex.getMessage(), ex) );
			}
		}
	}
	
	private static Reader getJSLibraryReader( String js )
	{
		// getResourceAsStream returns null for a missing resource, and InputStreamReader then
		// throws NullPointerException, which loadDefaultLibrary wraps.
		InputStream is = JavaScriptContext.class.getResourceAsStream( js );
		return new InputStreamReader(is);
	}
}
