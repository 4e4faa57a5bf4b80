/*
 * Serves the remote IDE's HTTP commands: each request carries a "cmd" parameter, which doGet
 * lowercases and dispatches through one if/else chain, answering with hand-built JSON sent as
 * plain text. Requests whose Origin header differs from the request's own scheme and host are
 * refused before any command runs. Only "getinfo" and "login" run before the authorization check;
 * login records the caller's remote address in authorizedClients, and later commands need that
 * address present while usePass is true. File commands resolve names under /sdcard/<appName>/,
 * while run, demo, execute and similar commands hand script calls to IOIOScript.firstInstance
 * through OnEvent or evaluateScript.
 */
package unnamed;

import android.util.Base64;
import android.util.Log;

import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.IOIOScript;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IdeHandler extends HttpServlet
{
	/**
	 * Gates every command after login; it is reloaded from the "UsePass" preference only when a
	 * client sends getinfo, so the default true holds until then.
	 */
	public boolean usePass = true;
	/**
	 * Shared by all request threads, so it is only read and written inside synchronized(this).
	 */
	public int failedLogins = 0; //counter for possible brute-force attempts by other users.
	/**
	 * Maps a client's remote address to the password it logged in with; later checks only test
	 * whether the key is present. Guarded by synchronized(this).
	 */
	public HashMap<String,String> authorizedClients = new HashMap<String,String>();

	@Override
	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException
	{
		response.setHeader( "Pragma", "no-cache" );
		String origin = request.getHeader( "Origin" );
		String self = request.getScheme() + "://" + request.getHeader( "Host" );
		if( origin != null && !origin.equals( self ) ) { response.sendError( HttpServletResponse.SC_FORBIDDEN ); return; }
		response.setHeader( "Access-Control-Allow-Origin", self );
		response.setContentType( "text/plain" );
		response.setCharacterEncoding("utf-8");
		PrintWriter out = response.getWriter();

		// The cmd parameter is required; lowercasing makes "GetInfo" and "getinfo" the same
		// command.
		String cmd = request.getParameter( "cmd" ).toLowerCase();
		if ( DebugFlags.enabled) StringUtils.logTagged( "IDE command: ", cmd, "Nxt" );

		//return IDE info
		if (cmd.equals("getinfo"))
		{
			// Preferences come from two stores: "spremote" holds _LastApp and the sample, plugin
			// and extension lists, while IOIOScript.prefsName holds user settings. Values are
			// concatenated directly, so a missing _LastApp or DeviceName appears as the text
			// "null" inside quotes.
			String lastApp = AndroidUtils.getStringPref(IOIOScript.firstInstance, "_LastApp", null, "spremote");
			boolean experiments = AndroidUtils.getBoolPref(IOIOScript.firstInstance,  "Experiments", false, IOIOScript.prefsName);
			// Side effect: this refresh of the field decides whether later commands need a login.
			usePass = AndroidUtils.getBoolPref(IOIOScript.firstInstance, "UsePass", true, IOIOScript.prefsName);
			String devName = AndroidUtils.getStringPref(IOIOScript.firstInstance, "DeviceName", null, IOIOScript.prefsName);
			String lang = AndroidUtils.getStringPref(IOIOScript.firstInstance, "LanguageCode", "en", IOIOScript.prefsName);
			String macAddr = NetworkInfo2.getMacAddress( IOIOScript.firstInstance );
			String appName = IOIOScript.appName;
			boolean premium = ChromeClient.premium;
			boolean embedded = ChromeClient.isEmbedded;
			String appType = embedded ? "AndroidTV" : "Android";
			out.println("{\"status\":\"ok\", \"lastprog\":\""+lastApp+"\", \"appname\":\""+
						appName+"\", \"usepass\":"+usePass+", \"devicename\":\""+devName+
						"\", \"macaddress\":\""+macAddr+
						"\", \"premium\":"+premium+", \"platform\":\""+appType+"\", \"embedded\":"+
						embedded+", \"experiments\":"+experiments+", \"language\":\""+lang+"\"}");

			// Runs after the reply has been written, telling the script in backWebView that an IDE
			// connected.
			IOIOScript.firstInstance.evaluateScript("OnIDE( 'connect' )", 1, IOIOScript.firstInstance.chromeClient.backWebView);
			return;
		}

		//check password on login
		if (cmd.equals("login"))
		{
			String epass = request.getParameter( "pass" );
			// The password arrives Base64 encoded and is decoded as UTF-8; for example "YWJj"
			// becomes "abc".
			byte[] bytes = Base64.decode(epass, Base64.DEFAULT);
			String pass = new String(bytes, "UTF-8");
			if( DebugFlags.enabled ) Log.d( "Nxt", "IDE login attempt" );
			String devPass = AndroidUtils.getStringPref(IOIOScript.firstInstance, "Password", null, IOIOScript.prefsName);
			// With usePass false any password is accepted and the address is still recorded below.
			// If no "Password" preference exists, devPass is null, equals returns false and every
			// login is denied while usePass is true.
			if( usePass && !pass.equals( devPass ) )
			{
				if( DebugFlags.enabled ) Log.d( "Nxt", "password mismatch" );
				out.println("{\"status\":\"access denied\"}");
				int fails;
				// Incrementing under the lock counts concurrent failures separately; the copy in
				// fails lets the threshold test run outside the lock.
				synchronized( this ) { fails = ++failedLogins; }
				//Slow down calls if we get too many incorrect logins.
				if( fails > 3 )
				{
					// The fourth failure sleeps this request thread for 3 seconds and then resets
					// the counter, so failures one to three after a reset are answered at once. A
					// successful login never resets the counter.
					try {
						Thread.sleep(3000);
						synchronized( this ) { failedLogins = 0; }
						}
					catch( Exception e ) {}
				}
				return;
			}

			//Remember that this IP is authorized.
			String ip = request.getRemoteAddr();
			// Keyed by remote address, so later requests from that address pass the check below;
			// nothing in this class removes entries.
			synchronized( this ) { authorizedClients.put( ip, pass ); }
			out.println("{\"status\":\"ok\"}");
			return;
		}

		//Check if user logged in yet.
		String clientIp = request.getRemoteAddr();
		if ( DebugFlags.enabled) StringUtils.logTagged( "IDE client IP: ", clientIp, "Nxt" );

		//Check if this device has logged in yet.
		String loggedIn;
		// Read under the same lock as the put in login.
		synchronized( this ) { loggedIn = authorizedClients.get( clientIp ); }
		if (usePass && loggedIn == null)
		{
			out.println("{\"status\":\"access denied\"}");
			return;
		}

		//return list of files
		String rstr = "{\"status\":\"unknown command\"}";
		if (cmd.equals("list"))
		{
			String dir = request.getParameter( "dir" );
			// The path is /sdcard/ + appName + "/" + dir; appName "MyApp" and dir "Proj1" give
			// /sdcard/MyApp/Proj1.
			String path = StringUtils.joinFour( StringUtils.newBuilder("/sdcard/"), IOIOScript.appName, "/", dir);

			// A rejected path returns with an empty body rather than a status JSON.
			if( path.indexOf( ".." )!=-1 ) return; //Security check.
			else rstr = "{\"status\":\"ok\", \"list\":["+
						AndroidUtils.listFiles2(path, "", ",", true, 0, "", true, false, false, false, false, false, false)+
						"]}";
		}

		else if( cmd.equals("getsamples") )
		{
			String type = request.getParameter( "type" );
			String key = "_Samples";
			// The type parameter is required; any value except "dsj" reads the "_Samples" list.
			if( type.equals("dsj") ) key = "_DsjSamples";
			String samples = AndroidUtils.getStringPref(IOIOScript.firstInstance, key, null, "spremote");
			rstr = "{\"status\":\"ok\", \"samples\":\""+samples+"\"}";
		}

		else if( cmd.equals("getplugins") )
		{
			String plugins = AndroidUtils.getStringPref(IOIOScript.firstInstance, "_Plugins", null, "spremote");
			rstr = "{\"status\":\"ok\", \"plugins\":\""+plugins+"\"}";
		}

		else if( cmd.equals("getextensions") )
		{
			String extensions = AndroidUtils.getStringPref(IOIOScript.firstInstance,  "_Extensions", null, "spremote");
			rstr = "{\"status\":\"ok\", \"extensions\":\""+extensions+"\"}";
		}

		//add a new project
		else if (cmd.equals("add"))
		{
			String pname = request.getParameter( "prog" );
			String ptype = request.getParameter( "type" );
			String tname = request.getParameter( "template" );

			//Create project folder
			String path = StringUtils.joinFour( StringUtils.newBuilder("/sdcard/"), IOIOScript.appName, "/", pname);
			// The entry file defaults to <prog>.js inside folder <prog>; prog "Demo" with type
			// "html" becomes /sdcard/<appName>/Demo/Demo.html instead.
			String fileName  = path + "/" + pname + ".js";

			if( ptype.equals("html") ) fileName = StringUtils.newBuilder( path ).append("/").append( pname ).append( ".html" ).toString();
			else if( ptype.equals("dsj") ) fileName = StringUtils.newBuilder( path ).append("/").append( pname ).append( ".dsj" ).toString();

			//Return error if project exists or name contains .. (for security we can't accept such filenames).
			if( AndroidUtils.fileExists( fileName, "" ) || pname.indexOf( ".." )!=-1 )
				rstr = "{\"status\":\"file exists\"}";
			else {
				//Create folder and type info file.
				AndroidUtils.makeFolder( null, path, "" );
				// Written into the new folder as ~package.json, recording ChromeClient.appVersion.
				String info = "{ ds_version:"+ChromeClient.appVersion+" }";
				AndroidUtils.saveFile( path + "/~package.json", info, "", "" );

				//Get starter app and write template file.
				String starter;
				// Starter choice in order: html always gets the html template; dsj with template
				// "Simple" gets the dsj Simple asset; any other named template except "Template"
				// is copied whole when premium, when it is "Game", or for dsj; otherwise a
				// Template.js on the sdcard wins over the built-in Simple.js.
				if( ptype.equals( "html" ) )
					starter = IOIOScript.firstInstance.chromeClient.layoutStateRef.readAsset( "/assets/Html/Template.html" );
				else if( ptype.equals( "dsj" ) && tname.equals("Simple") )
					starter = IOIOScript.firstInstance.chromeClient.layoutStateRef.readAsset( "/assets/templates/dsj/Simple.dsj" );
				else if( tname!=null && tname.length()>0 && !tname.equals("Simple") && !tname.equals("Template") &&
					(ChromeClient.premium || tname.equals("Game") || ptype.equals( "dsj" )) )
				{
					String ext = "js";
					if( ptype.equals("dsj") ) ext = "dsj";

					//Copy all files of sample app to folder.
					String name = tname.replace("Phone:", "").replace("Tablet:", "").trim();
					String from = "templates/"+ext+"/"+name;
					String to = path;
					// A copy failure is only logged; the entry file is still read and saved below.
					try { IOIOScript.firstInstance.chromeClient.layoutStateRef.copyFiles( from, to, true, "", null ); }
					catch( Exception e ) {
						Log.e( "Nxt", StringUtils.newBuilder("Could not extract assests ").append(e.getMessage()).toString() );
						}

					//Delete default template.
					String main = StringUtils.joinFive( path, "/", name, ".", ext );
					// The copied template entry keeps the template's name, so it is deleted here;
					// for project "Demo" from template "Game", Demo/Game.js is removed and its
					// text is saved as Demo/Demo.js.
					AndroidUtils.deleteFile( null, main, "" );

					//Read main entry point.
					name = tname.replace("Phone:", "").replace("Tablet:", "").trim();
					// Builds /assets/templates/<ext>/<name>/<name>.<ext>, the entry file read from
					// the app's assets.
					from = StringUtils.joinFour( StringUtils.newBuilder( "/assets/templates/" ).append( ext ).append( "/" ).append( name ).append( "/" ), name, ".", ext );
					starter = IOIOScript.firstInstance.chromeClient.layoutStateRef.readAsset( from );
				}
				else if( AndroidUtils.fileExists( "/sdcard/DroidScript/Template.js", "" ) )
					starter = IOIOScript.firstInstance.chromeClient.layoutStateRef.readAsset( "/sdcard/DroidScript/Template.js" );
				else
					starter = IOIOScript.firstInstance.chromeClient.layoutStateRef.readAsset( "/assets/templates/js/Simple.js" );

				//Save program
				AndroidUtils.saveFile( fileName, starter, "", "" );
				// Each Java literal "\\\"" yields a backslash followed by a quote, so the script
				// text reads OnIDE( 'onAdd', \"Demo\", \"js\" ).
				IOIOScript.firstInstance.OnEvent(StringUtils.joinFive( "OnIDE( 'onAdd', \\\"", pname, "\\\", \\\"", ptype, "\\\" )" ), true);
				IOIOScript.firstInstance.evaluateScript( "OnIDE( 'refresh' )", 1, IOIOScript.firstInstance.chromeClient.backWebView );
				rstr = "{\"status\":\"ok\"}";
			}
		}

		//new file
		else if (cmd.equals("new"))
		{
			String fileName = request.getParameter( "file" );
			String path = StringUtils.joinFour( StringUtils.newBuilder("/sdcard/"), IOIOScript.appName, "/", fileName);
			// Rejection happens after the path is built but before any file is touched, and
			// returns an empty body.
			if( fileName.length()<=0 || fileName.indexOf( ".." )!=-1 ) return; //return if name is empty or contains ..
			else if( AndroidUtils.fileExists(path, "") ) rstr = "{\"status\":\"file exists\"}";
			else {
				AndroidUtils.saveFile( path, "", "", "" );
				rstr = "{\"status\":\"ok\"}";
			}
		}

		//make a folder
		else if (cmd.equals("mkdir"))
		{
			String name = request.getParameter( "name" );
			String path = StringUtils.joinFour( StringUtils.newBuilder("/sdcard/"), IOIOScript.appName, "/", name );

			// Once the name passes, ok is reported without inspecting what makeFolder did.
			if( name.length()<=0 || name.indexOf( ".." )!=-1 ) return; //return if name is empty or contains ..
			else AndroidUtils.makeFolder( null, path, "" );
			rstr = "{\"status\":\"ok\"}";
		}

		//change file name
		else if (cmd.equals("rename"))
		{
			String oldName = request.getParameter( "file" );
			String newName = request.getParameter( "newname" );
			String srcPath = StringUtils.joinFour( StringUtils.newBuilder("/sdcard/"), IOIOScript.appName, "/", oldName );
			String dstPath = StringUtils.joinFour( StringUtils.newBuilder("/sdcard/"), IOIOScript.appName, "/", newName );

			// Only the new name must be non-empty; the old name is checked for ".." alone.
			if( newName.length()<=0 || newName.indexOf( ".." )!=-1 || oldName.indexOf( ".." )!=-1 ) return; //return if new name is empty or either name contains ..
			else {
				AndroidUtils.renameFile( null, srcPath, dstPath, "");
				// The IDE list is refreshed only when the new name contains a dot: renaming to
				// "lib.js" refreshes, renaming to "lib" does not.
				if( newName.indexOf(".") > -1 ) IOIOScript.firstInstance.evaluateScript( "OnIDE( 'refresh' )", 1, IOIOScript.firstInstance.chromeClient.backWebView );
			}
			rstr = "{\"status\":\"ok\"}";
		}

		//set program name
		else if (cmd.equals("setprog"))
		{
			String pname = request.getParameter( "prog" );
			out.println("{\"status\":\"ok\"}");

			// The reply is written before the event is raised, and the branch returns so the final
			// println is skipped.
			IOIOScript.firstInstance.OnEvent("OnIDE( 'setprog', \\\""+pname+"\\\" )", true);
			return;
		}

		//run program
		else if (cmd.equals("run"))
		{
			// Run passes true to stopChildProcesses, while demo, execute, sample and stop pass
			// false.
			if( !IOIOScript.isChromium ) { IOIOScript.firstInstance.chromeClient.layoutStateRef.stopChildProcesses( true ); }

			String pname = request.getParameter( "prog" );
			// A name containing ".." gets "file not found" and leaves _LastApp unchanged.
			if( pname.indexOf( ".." ) == -1 )
			{
				//If this is a smartwatch app, only show a notice.
				if( pname.toLowerCase().startsWith( "smartwatch" ) )
					IOIOScript.firstInstance.chromeClient.layoutStateRef.showToast( "SmartWatch service ready!", "Long" );
				else IOIOScript.firstInstance.OnEvent("OnIDE( 'run', \\\""+pname+"\\\" )", true);
			}
			else
			{
				rstr = "{\"status\":\"file not found\"}";
				out.println(rstr);
				return;
			}
			out.println("{\"status\":\"ok\"}");

			// Saved so the next getinfo reports it as lastprog.
			AndroidUtils.setStringPref( IOIOScript.firstInstance.appContext, "_LastApp", pname, "spremote");
			return;
		}

		//run demo.
		else if( cmd.equals("demo") )
		{
			if( !IOIOScript.isChromium ) { IOIOScript.firstInstance.chromeClient.layoutStateRef.stopChildProcesses( false ); }

			String demo = request.getParameter( "code" );
			demo = ByteCodec.escape( demo );
			// After ByteCodec.escape, each backslash becomes three, so a two-character \n becomes
			// \\\n before it is quoted for OnIDE.
			demo = demo.replace( "\\", "\\\\\\" );
			IOIOScript.firstInstance.OnEvent(StringUtils.joinFour( new StringBuilder(), "OnIDE( 'demo', \\\"", demo, "\\\" )" ), true);
		}

		//Execute code in web page.
		else if (cmd.equals("execute"))
		{
			//Shutdown all web
			String mode = request.getParameter( "mode" );
			String code = request.getParameter( "code" );
			// Only mode "app" stops child processes first; mode is required.
			if( !IOIOScript.isChromium && mode.equals("app") ) { IOIOScript.firstInstance.chromeClient.layoutStateRef.stopChildProcesses( false ); }

			//Execute code on main web page.
			IOIOScript.firstInstance.OnEvent( StringUtils.joinFive( "OnIDE( 'execute',\\\"", mode, "\\\",\\\"", code, "\\\" )" ), true);
		}

		//Execute java script in web page.
		else if (cmd.equals("exec"))
		{
			String code = request.getParameter( "code" );
			code = ByteCodec.escape( code );
			// Same escaping as demo: each backslash is tripled after ByteCodec.escape.
			code = code.replace( "\\", "\\\\\\" );

			//Execute code on main web page.
			IOIOScript.firstInstance.OnEvent(StringUtils.joinFour( new StringBuilder(), "OnIDE( 'exec', \\\"", code, "\\\" )" ), true);
		}

		//run sample
		else if( cmd.equals("sample") )
		{
			//Shutdown all web
			if( !IOIOScript.isChromium ) { IOIOScript.firstInstance.chromeClient.layoutStateRef.stopChildProcesses( false ); }

			//Execute code on main web page.
			String name = request.getParameter( "name" );
			IOIOScript.firstInstance.OnEvent(StringUtils.joinFour( new StringBuilder(), "OnIDE( 'sample', \\\"", name, "\\\" )" ), true);
		}

		else if( cmd.equals("downloadspk") )
		{
			String url = request.getParameter( "url" );
			IOIOScript.firstInstance.OnEvent(StringUtils.joinFour( new StringBuilder(), "OnIDE( 'downloadspk', \\\"", url, "\\\" )" ), true);
		}

		//Stop program.
		else if (cmd.equals("stop"))
		{
			//Shutdown all web
			if( IOIOScript.isChromium ) { IOIOScript.firstInstance.chromeClient.broadcastMessage( "Action", "Back", true ); }
			else { IOIOScript.firstInstance.chromeClient.layoutStateRef.stopChildProcesses( false ); }
		}
		else if (cmd.equals("stopall"))
		{
			//Shutdown all web
			if( IOIOScript.isChromium ) { IOIOScript.firstInstance.chromeClient.broadcastMessage( "Action", "Back", true ); }
			else { IOIOScript.firstInstance.chromeClient.layoutStateRef.stopChildProcesses( false ); }
		}

		//delete file / folder
		else if (cmd.equals("delete"))
		{
			String fileName = request.getParameter( "file" );
			String path = StringUtils.joinFour( StringUtils.newBuilder("/sdcard/"), IOIOScript.appName, "/", fileName );

			if( fileName.length()<=0 || fileName.indexOf( ".." )!=-1 ) return; //return if name is empty or contains ..
			else if( AndroidUtils.isDirectory2( path, "" ) ) AndroidUtils.deletePath( path ,"" );
			else AndroidUtils.deleteFile( null, path, "" );

			IOIOScript.firstInstance.evaluateScript( "OnIDE( 'refresh' )", 1, IOIOScript.firstInstance.chromeClient.backWebView );
			rstr = "{\"status\":\"ok\"}";
		}

		//download file / folder
		else if (cmd.equals("get"))
		{
			String fileName = request.getParameter( "file" );
			String path = StringUtils.joinFour( StringUtils.newBuilder("/sdcard/"), IOIOScript.appName, "/", fileName );

			//Allow getting files from /assets.
			if( fileName.startsWith("/assets") ) path = fileName;

			//Reject empty paths and paths containing ..
			if( path.length()<=0 || path.indexOf( ".." )!=-1 ) rstr = "{\"status\":\"file not found\"}";
			else {
				//Get text file contents.
				String info = null;
				if( path.startsWith("/assets") )
					info = AndroidUtils.readAssetText(IOIOScript.firstInstance.getAssets(), path.substring(8));
				else info = AndroidUtils.readTextFile( path, "" );
				// The text is escaped so it can sit inside the quoted "file" field that wrapText
				// builds.
				info = ByteCodec.escape( info );
				rstr = StringUtils.wrapText( "{\"status\":\"ok\", \"file\":\"", info, "\"}" );
			}
		}

		else rstr = "{\"status\":\"unknown command\"}";
		out.println(rstr);
	}

	@Override
	public void doPost( HttpServletRequest request, HttpServletResponse response ) throws IOException
	{
		doGet( request, response );  // POST is handled the same way as GET for IDE requests.
		return;
	}
}
