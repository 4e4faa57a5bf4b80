/*
 * A code editor widget for scripts, built on a free-scrolling text field. The constructor
 * lowercases the options and applies them as layout settings. It then picks a syntax language from
 * the options string as if it were a file name, and sets Yoyo navigation, no word wrap,
 * auto-indent and two-space tabs. Find and replace run on a SearchThread with a delayed progress
 * dialog. The thread reports back through accept, which hops to the UI thread to select the match
 * or report replacements. Focus, blur and text input are passed to script handlers through
 * callObject by element id.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.text.ClipboardManager;
import android.util.TypedValue;
import android.widget.Toast;

import com.myopicmobile.textwarrior.android.FreeScrollingTextField;

import java.util.Locale;

import unnamed.CLanguage;
import unnamed.CSharpLanguage;
import unnamed.CharPredicate;
import unnamed.ColorScheme;
import unnamed.CppLanguage;
import unnamed.DarkColorScheme;
import unnamed.DefaultNavigation;
import unnamed.EditorState;
import unnamed.EmptyUndoManager;
import unnamed.IndexedCallback;
import unnamed.JavaLanguage;
import unnamed.LightColorScheme;
import unnamed.NothingCharMatcher;
import unnamed.ObjectiveCLanguage;
import unnamed.PhpLanguage;
import unnamed.PlainLanguage;
import unnamed.ProgressDialogHost;
import unnamed.PythonLanguage;
import unnamed.RubyLanguage;
import unnamed.SearchThread;
import unnamed.SyntaxHighlighter;
import unnamed.TextBuffer;
import unnamed.YoyoNavigation;

public class CodeEditIF extends FreeScrollingTextField implements IBase, IndexedCallback {

  public IOIOScript script;
  public Context context;
  public String elementId;
  public String options;
  public String focusHandler;
  public String blurHandler;
  public SearchThread currentTask = null;

  public CodeEditIF( Context context, String options )  {
    super(context,null);
    this.options = options.toLowerCase( Locale.ROOT );
    script = (IOIOScript) context;
    this.context = context;

    IOIOScript.setLayoutOptions( this, this.options, "" );

    if( this.options.indexOf("nokeyboard") > -1 )
      this.keyboardDisabled = true;

    // The options string doubles as a file name, so options containing for example ".py" turn on
    // Python highlighting; setLanguageByFileName lowercases it itself.
    setLanguageByFileName( options );
    setNavigationByName( "Yoyo" );
    setWordWrap( false );
    setAutoIndent( true );
    setTabSpaces( 2 );
  }

  @Override
  public void SetId(String eltId){
    elementId = eltId;
  }

  public void setFocusHandler( String callback ) {
    focusHandler = callback;
  }

  public void setBlurHandler( String callback ) {
    blurHandler = callback;
  }

  public boolean hasSelection() {
    return(controller.selecting);
  }

  public String getSelection() {
    return( getSelectedText() );
  }

  public int getRowStart( int row ) {
    return( document.getLineStart(row) );
  }

  public void highlightRow( int row ) {
    if( row > -1 ) {
      setHighlightCurrentRow( true );
      int pos = getRowStart( row );
      controller.moveCaret( pos );
    }
    else
      setHighlightCurrentRow( false );
  }

  public void setCaret( int pos ) {
    controller.moveCaret( pos );
  }

  public String getAllText() {
    int len = this.document.length();
    char[] arr = document.getChars( 0, len-1 );
    return( new String(arr) );
  }

  public void insertTextAt (String text, int pos) {
    controller.replaceText(pos, 0, text, false);
  }

  public void replaceRange( String text, int start, int end ) {
    controller.replaceText( start, end-start, text, false );
  }

  /**
   * An empty search string does nothing; otherwise replacement starts from the caret and its
   * result comes back to accept as mode 16.
   */
  public void replaceAll( String searchFor, String replaceWith, boolean ignoreCase, boolean regExp ) {
    if( searchFor.length() > 0 ) {
      int pos = getCaretPosition( );
      EditorState editor = createDocument();
      currentTask = new SearchThread(16, editor, searchFor, replaceWith, pos, ignoreCase, regExp);
      currentTask.addListener(this);
      ProgressDialogHost host = new ProgressDialogHost(context, currentTask, "Replacing\u2026", true, false);
      //Let the dialog follow the task and show it after a short delay.
      ((SearchThread) host.model).addListener(host);
      // The dialog is posted to show 250 ms later rather than at once, and the task is started
      // after the dialog and listeners are attached.
      host.handler.postDelayed(host.showAndPollRunnable, 250L);
      currentTask.start();
    }
  }

  public void replaceSelection( String text ) {
    if( controller.selecting ) {
      paste( text );
    }
    else {
      Toast.makeText( context, "No selected text to replace", Toast.LENGTH_SHORT ).show();
    }
  }

  public void find( String searchFor, String direction, boolean ignoreCase, boolean regExp ) {
    if( searchFor.length() > 0 ) {

      //Search forward or backwards
      int pos = 0;
      // The search starts one character away from the selection start or caret, so the current
      // match is not found again; for example, with the caret at 10 a forward search starts at 11
      // and a backward search at 9.
      boolean forward = true;
      // Any direction containing "back", in any case, searches backwards; every other value
      // searches forwards.
      if( direction.toLowerCase(Locale.ROOT).contains("back") ) {
        forward = false;
        if( controller.selecting )
          pos = getSelectionStart() - 1;
        else
          pos = getCaretPosition() - 1;
      }
      else { //Forward Search
        if (controller.selecting)
          pos = getSelectionStart() + 1;
        else
          pos = getCaretPosition() + 1;
      }

      EditorState editor = createDocument();
      currentTask = SearchThread.createFindThread(editor, searchFor, pos, forward, ignoreCase, regExp);
      currentTask.addListener(this);
      ProgressDialogHost host = new ProgressDialogHost(context, currentTask, "Searching\u2026", false, false);
      //Let the dialog follow the task and show it after a short delay.
      ((SearchThread) host.model).addListener(host);
      host.handler.postDelayed(host.showAndPollRunnable, 250L);
      currentTask.start();
    }
  }

  public void setMode( String mode ) {
    inputCallback = mode;
  }

  public int caretOffset() {
    return( getCaretPosition() );
  }

  public void setLanguageByFileName( String fileName )  {

    CharPredicate lang;
    String ext = fileName.toLowerCase( Locale.ROOT );

    // Extensions are matched by substring, in this order, so the first test must exclude ".cpp"
    // and ".cs", which also contain ".c": "main.cpp" gives C++, "x.cs" gives C#, and "x.md"
    // matches ".m" and gives Objective-C.
    if ( ext.contains( ".c" ) && !ext.contains( ".cpp" ) && !ext.contains( ".cs" )) {
      // Each language object is created once, on first use, and kept in its class's static
      // INSTANCE for reuse.
      if( CLanguage.INSTANCE == null ) CLanguage.INSTANCE = new CLanguage();
      lang = CLanguage.INSTANCE;
    }
    else if ( ext.contains( ".cpp" )) {
      if( CppLanguage.INSTANCE == null ) CppLanguage.INSTANCE = new CppLanguage();
      lang = CppLanguage.INSTANCE;
    }
    else if ( ext.contains( ".cs" )) {
      if( CSharpLanguage.INSTANCE == null ) CSharpLanguage.INSTANCE = new CSharpLanguage();
      lang = CSharpLanguage.INSTANCE;
    }
    else if ( ext.contains( ".java" )) {
      if( JavaLanguage.INSTANCE == null ) JavaLanguage.INSTANCE = new JavaLanguage();
      lang = JavaLanguage.INSTANCE;
    }
    else if ( ext.contains( ".txt" )) {
      if( NothingCharMatcher.INSTANCE == null ) NothingCharMatcher.INSTANCE = new NothingCharMatcher();
      lang = NothingCharMatcher.INSTANCE;
    }
    else if ( ext.contains( ".m" )) {
      if( ObjectiveCLanguage.INSTANCE  == null ) ObjectiveCLanguage.INSTANCE = new ObjectiveCLanguage();
      lang = ObjectiveCLanguage.INSTANCE;
    }
    else if ( ext.contains( ".php" )) {
      if( PhpLanguage.INSTANCE  == null ) PhpLanguage.INSTANCE = new PhpLanguage();
      lang = PhpLanguage.INSTANCE;
    }
    else if ( ext.contains( ".py" )) {
      if( PythonLanguage.INSTANCE  == null ) PythonLanguage.INSTANCE = new PythonLanguage();
      lang = PythonLanguage.INSTANCE;
    }
    else if ( ext.contains( ".rb" )) {
      if( RubyLanguage.INSTANCE  == null ) RubyLanguage.INSTANCE = new RubyLanguage();
      lang = RubyLanguage.INSTANCE ;
    }
    else {
      if( PlainLanguage.INSTANCE  == null ) PlainLanguage.INSTANCE = new PlainLanguage();
      lang = PlainLanguage.INSTANCE ;
    }

    //Set the language and re-syntax highlight.
    SyntaxHighlighter.setLanguage( lang );
    // determineSpans recomputes the highlight spans so the new language shows at once.
    controller.determineSpans();
  }

  public void setThemeByName( String themeName ) {
    // Any name other than "dark", in any case, ends with the light scheme.
    ColorScheme theme = new LightColorScheme();
    themeName = themeName.toLowerCase(Locale.ROOT);
    if( themeName.equals("light") )
      theme = new LightColorScheme();
    else if( themeName.equals("dark") )
      theme = new DarkColorScheme();
    this.setColorScheme( theme );
  }

  public void collapse( ) {
    this.setSoftKeyboardHidden( false );
  }

  public void hideKeyboard( ) {
    this.setSoftKeyboardHidden( true );
  }

  public void setNavigationByName( String navName ) {
    navName = navName.toLowerCase(Locale.ROOT);
    // Only "yoyo", in any case, picks Yoyo navigation; any other name picks the default.
    this.setNavigationMethod( navName.equals("yoyo") ? new YoyoNavigation( this ) : new DefaultNavigation( this ) );
  }

  public void setKeyboardEnabled( boolean enable ) {
    this.keyboardDisabled = !enable;
  }

  /**
   * A positive length selects the range; an empty or reversed range only moves the caret to start,
   * for example start 5, end 5 puts the caret at 5.
   */
  public void selectRange(int start, int end) {
    int len = end - start;
    if( len > 0 ) {
      setSelectionRange(start, len);
    }
    else {
      controller.moveCaret( start );
    }
  }

  /**
   * Pasting over the whole selection replaces all the content, and the caret is then put back at
   * the top.
   */
  public void replaceContent( String txt )  {
    selectAll();
    paste( txt );
    controller.moveCaret( 0 );
  }

  public void pasteText() {
    // getText is null when the clipboard holds no text, and then nothing is pasted.
    ClipboardManager clipboard = (ClipboardManager) script.getSystemService(Context.CLIPBOARD_SERVICE);
    CharSequence clip = clipboard.getText();
    if( clip != null ) {
      String pasteData = clip.toString();
      paste( pasteData );
    }
  }

  public void pasteFromClipboard() {
    ClipboardManager clipboard = (ClipboardManager) script.getSystemService(Context.CLIPBOARD_SERVICE);
    CharSequence clip = clipboard.getText();
    if( clip != null )
      paste( clip.toString() );
  }

  public void cutToClipboard() {
    ClipboardManager clipboard = (ClipboardManager) script.getSystemService(Context.CLIPBOARD_SERVICE);
    controller.copy( clipboard );
    controller.deleteSelection();
  }


  public void clearSelection() {
    selectText( false );
  }

  /**
   * The undo history is dropped by giving the buffer from createDocument an EmptyUndoManager, and
   * the text is then marked as not edited.
   */
  public void clearUndoHistory() {
    TextBuffer buffer = createDocument().textBuffer;
    buffer.undoManager = new EmptyUndoManager( buffer );
    this.setEdited(false);
  }

  public void setWrapped( boolean wrap ) {
    setWordWrap( wrap );
  }

  public int selectionStartOffset() {
    return( this.getSelectionStart() );
  }

  public int selectionEndOffset() {
    return( this.getSelectionEnd() );
  }

  public int getLength() {
    return( textLength );
  }

  /**
   * Units are matched by substring after lowercasing: "px" anywhere keeps the size as raw pixels;
   * otherwise "sp", "dip", "mm" and "pt" are tried in that order. For example, "pl" gives
   * scaledTextPixels(size, "l") applied as px.
   */
  public void applyFontSize( float size, String units )   {
    String un = units.toLowerCase(Locale.ROOT);
    //Scale the font to the app if required.
    if( !un.contains("px") ) {          //If not requesting pixel size
      if( un.contains("sp") ) {
        this.setFontSize( TypedValue.COMPLEX_UNIT_SP, size);
        return;
      }
      else if( un.contains("dip") ) {
        this.setFontSize( TypedValue.COMPLEX_UNIT_DIP, size);
        return;
      }
      else if( un.contains("mm") ) {
        this.setFontSize( TypedValue.COMPLEX_UNIT_MM, size);
        return;
      }
      else if( un.contains("pt") ) {
        this.setFontSize( TypedValue.COMPLEX_UNIT_PT, size);
        return;
      }
      else {
        // "pl" and "ps" are passed to scaledTextPixels as "l" and "s", and the result is applied in px.
        if (un.contains("pl")) un = "l";
        else if (un.contains("ps")) un = "s";
        else {
          // With no recognised unit, e.g. "", the size goes through scaleTextSize and is applied
          // as sp.
          size = IOIOScript.scaleTextSize(size);
          this.setFontSize( TypedValue.COMPLEX_UNIT_SP, size);
          return;
        }
        size = IOIOScript.scaledTextPixels(size, un);
      }
    }

    this.setFontSize( TypedValue.COMPLEX_UNIT_PX, size);
  }

  public void doNothing()  {

  }

  /**
   * The parent layout is notified on each focus, whether or not a focus handler is set; blur does
   * not notify it.
   */
  @Override
  public void onEditorFocus() {
    if( focusHandler != null )
      script.callObject( elementId, focusHandler, "", 0 );
    IOIOScript.sendToParentLayout( this, elementId );
  }

  @Override
  public void onEditorBlur() {
    if( blurHandler != null )
      script.callObject( elementId, blurHandler, "", 0 );
  }

  /**
   * Search threads report here through the listener interface; the work is posted with
   * runOnUiThread because it changes the selection and shows toasts.
   */
  @Override
  public void accept(final int mode, final Object result) {
    script.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Modes 4 and 8 carry a find result, and mode 16 a replace-all result; any other mode
        // returns early and leaves currentTask set.
        switch(mode) {
          case 4:
          case 8:
            SearchThread.SearchResult findResult = (SearchThread.SearchResult) result;
            int start = findResult.position;
            int length = findResult.textLength;

            if(start != -1) {
              setSelectionRange(start, length);
            } else {
              Toast.makeText(context, "No results found", Toast.LENGTH_SHORT).show();
            }

            break;
          case 16:
            SearchThread.SearchResult replaceResult = (SearchThread.SearchResult) result;
            int replacements = replaceResult.matchCount;
            int newCaretpos  = replaceResult.startOffset;

            // The document is marked edited, re-highlighted and redrawn only when at least one
            // replacement was made, but the count toast shows even for zero.
            if(replacements > 0) {  //If there were any replacements
              setEdited(true);
              selectText( false );
              setCaret( newCaretpos );
              controller.determineSpans();
              invalidate();
            }

            Toast.makeText(context, "Replacements: " + replacements, Toast.LENGTH_SHORT).show();
            break;
          default:
            return;
        }// switch case
        // Clearing currentTask marks the search as finished.
        currentTask = null;
      }
    });

  }

  @Override
  public void onTextInput( String txt )  {
    this.script.callObject( elementId, inputCallback, txt, 0 );
  }
}
