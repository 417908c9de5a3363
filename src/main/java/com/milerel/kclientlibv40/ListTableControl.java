/*
 * Shows database rows as a table-style list: buildColumns reads this control's column definitions
 * (the MFPTD rows with PTDPAR 0) into parallel per-column arrays and creates the ListTableView,
 * optionally under a row of header buttons. loadData then builds or reuses a SQL statement
 * (buildQuery plus the filter and order clauses), runs it through queryDef and copies the fields
 * into the column-major cellData buffers, either on the calling thread or on a background thread,
 * page by page. rowCounter, uiRowCounter and the volatile loading, cancelLoad and busy flags are
 * shared between the filler and the UI. Most row accessors wait while loading is set. Selecting a
 * row copies its cells into the bound variables and fires the X scripts enabled by parseFlags.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * List control that shows the rows of a query in a ListView, optionally with a row of header buttons.
 */

public class ListTableControl extends BaseControl {
  /**
   * MODE_MULTI and MODE_SEQUENTIAL share the value 2, so a test of flagCount against either one
   * matches the same setting; selectRow compares against MODE_MULTI.
   */
  static int MODE_SELECT = 1;
  static int MODE_MULTI = 2;
  static int MODE_SEQUENTIAL = 2;
  static int MODE_FILTER = 3;

  //Data source mode:
  //0, 1: the control runs no query of its own
  //2: the query is built from the tables of the columns (MFPTD)
  //3: the query is sourceClause, its fields are mapped to the columns by columnIndexes
  int sourceMode = 0;

  /**
   * tableAlias and tableName are passed to queryDef.connect by buildQuery when sourceMode is not
   * 2.
   */
  String tableName = "";
  String tableAlias = "";
  /**
   * When this equals "2.4", loadData translates the filter and order with translateClause; any
   * other value uses translateExpression.
   */
  String versionText = "";
  /**
   * Filter text from the designer: loadData appends it with Where or And, or appends it as is when
   * it begins with ORDER BY or GROUP BY.
   */
  String havingClause = "";
  String orderClause = "";
  String sourceClause = "";
  /**
   * queryBuilt and queryVersion let buildQuery reuse the clauses until
   * CDadosCarregados.dataVersion differs from the version recorded when they were built.
   */
  boolean queryBuilt = false;
  /**
   * Set at the end of a successful buildColumns, so the columns and the list view are built only
   * once per control.
   */
  boolean viewBuilt = false;
  String queryVersion = "";
  QueryDefinition queryDef = null;
  /**
   * Row offset of the page currently read from a paged query; it advances by 200 for each full
   * page.
   */
  int queryOffset = 0;

  /**
   * Complete SQL without paging; limitQuery is the same text with LIMIT and OFFSET appended for
   * paged queries.
   */
  String queryText = "";
  String whereClause = "";
  String fromClause = "";
  String selectClause = "";
  String limitQuery = "";
  /**
   * Page size as text, inserted directly into the LIMIT clause.
   */
  String pageSizeText = CUtil.IntToString(200);
  /**
   * loading is true while the background fill runs; cancelLoad asks that fill to stop between
   * rows; busy makes concurrent loadData calls run one after another.
   */
  volatile boolean loading = false;
  volatile boolean cancelLoad = false;
  volatile boolean busy = false;

  /**
   * Set only through setAggregateOptions. When true, buildColumns allocates the per-cell color
   * tables, and setCellColors and getCellColors act; when false, those two return false.
   */
  boolean hasAggregates = false;
  boolean flagB = false;
  /**
   * selectRow compares it with MODE_MULTI to decide whether a change of highlight alone fires X6.
   */
  int flagCount = 0;
  boolean flagC = false;
  boolean flagD = false;
  boolean flagE = false;
  boolean transparentBg = false;
  /**
   * rowCounter counts rows written into cellData by the loading thread; uiRowCounter follows it on
   * the UI thread, one batch at a time, as notifyRowsAdded posts each batch.
   */
  AtomicInteger rowCounter = new AtomicInteger(0);
  AtomicInteger uiRowCounter = new AtomicInteger(0);

  /**
   * Capacity of every cellData column array; 0 until allocateBuffers runs, and it grows in
   * growBuffers.
   */
  volatile int bufferSize = 0;
  /**
   * Becomes true in buildColumns when any column has PTDMLT "1".
   */
  boolean hasCheckable = false;

  /**
   * -1 means no row is selected; onItemSelected ignores selection changes while it is negative.
   */
  int selectedRow = -1;
  int lastRowA = -1;
  int lastRowB = -1;
  /**
   * selectRow copies lastKeyEvent into it, and setHighlightedRow sets it directly.
   */
  int highlightedRow = -1;
  int lastKeyEvent = -1;

  /**
   * hasFooter is set by loadData when any column has an aggregate type above 1. footerRow is the
   * index of the blank row written after the data, and aggregateRow is the index of the totals
   * row. Both are -1 when there is no footer.
   */
  boolean hasFooter = false;
  int footerRow = -1;
  int aggregateRow = -1;

  /**
   * Per-column, per-row back and text colors with matching "is set" flags. The outer arrays exist
   * only when hasAggregates is set, and each inner array stays null until setCellColors first
   * assigns a color.
   */
  int[][] cellColors = null;
  boolean[][] cellColorSet = null;
  int[][] cellTextColors = null;
  boolean[][] cellTextSet = null;

  /**
   * Height of the header buttons in pixels; buildColumns replaces the default with a value
   * measured from the button text.
   */
  int rowPixelHeight = 40;

  //flags of the scripts to run (X1, X2...)
  boolean X1Flag = true;
  /**
   * All flags start true. parseFlags clears every one of them and enables only those it lists.
   */
  boolean X2Flag = true;
  boolean X3Flag = true;
  boolean X6Flag = true;
  boolean X7Flag = true;
  boolean X15Flag = true;
  boolean X16Flag = true;
  boolean X17Flag = true;
  boolean X18Flag = true;

  //controls
  ListTableView lvw = null;
  /**
   * Set from the scaled height in setAggregateOptions; updateStyleFlags copies pendingWidth2 into
   * pendingWidth only when pendingWidth2 is zero or negative.
   */
  int pendingWidth = 0;
  int pendingWidth2 = 0;
  /**
   * Divider modes 0 and 3 draw no divider; any other mode draws a one-pixel divider in
   * dividerColor.
   */
  int dividerMode = 0;
  int dividerColor = 0;
  /**
   * Recomputed by updateFullWidthFlag whenever totalWidth changes.
   */
  boolean fitsWidth = false;
  AbsoluteLayout headerLayout = null;

  /**
   * Color resolved from backgroundColor; a negative color spec gives 0, which is a fully
   * transparent ARGB value.
   */
  int bgColor;
  int highlightColor = Color.rgb(0, 0, 255);
  int listBackgroundColor = Color.rgb(255, 255, 255);

  /**
   * container is the view returned by getView; contentView inside it holds either the list alone
   * or headerLayout with the buttons and the list.
   */
  public ContainerLayout container = null;
  public ContentLayout contentView = null;

  /**
   * Control type 9 with two sets of layout bounds, indexed by app.orientation. actionCount -1
   * marks the key actions as not loaded yet, so handleKey loads them on the first key.
   */
  public ListTableControl() {
    super();
    controlType = 9;
    controlStatus = 0;
    layoutBounds = new LayoutBounds[2];
    layoutBounds[0] = new LayoutBounds();
    layoutBounds[1] = new LayoutBounds();
    extraText = "";
    backgroundColor = "000000000";
    bgColor = 0;
    actionCount = -1;
  }

  /**
   * The container and contentView are created only on the first call; later calls reuse them and
   * only refresh style, position and size.
   */
  @Override
  public boolean createView(AbsoluteLayout parentLayout, int viewID, Context ctx, View prevView) {

    // create the view
    if (container == null) {
      container = new ContainerLayout(app, null, ctx);
      contentView = new ContentLayout(this, ctx);
      contentView.setBackgroundColor(0);
      container.addView(contentView, 0, new AbsoluteLayout.LayoutParams(app.scale(layoutBounds[app.orientation].getWidth(), 1), app.scale(layoutBounds[app.orientation].getHeight(), 2), 0, 0));
    }

    // At this point lvw may not exist yet, so the list-specific colors are applied again inside
    // buildColumns when it is created.
    contentView.setHorizontalScrollBarEnabled(true);
    contentView.setFocusable(true);

    // The value is saved because setBackgroundColor overwrites the backgroundColor field. The
    // first call applies initialBackground, and the last call restores the saved spec, so the
    // field and the view end on the value held before this call.
    String background = backgroundColor;
    setBackgroundColor(initialBackground);
    setTextColor(textColor);
    setBackgroundColor(background);
    setEnabledState(enabled);
    updateStyleFlags();
    setDisplayMode(displayMode);

    // if the view has no parent yet add it to the parent layout
    if (getView().getParent() == null) {
      setViewId(viewID);
      if (parentLayout != null) {
        parentLayout.addView(getView(), viewID, new AbsoluteLayout.LayoutParams(app.scale(layoutBounds[app.orientation].getWidth(), 1), app.scale(layoutBounds[app.orientation].getHeight(), 2), app.scale(layoutBounds[app.orientation].getLeft(), 1), app.scale(layoutBounds[app.orientation].getTop(), 2)));
      }
    } else {
      AbsoluteLayout.LayoutParams l = (AbsoluteLayout.LayoutParams) container.getLayoutParams();
      l.x = app.scale(layoutBounds[app.orientation].getLeft(), 1);
      l.y = app.scale(layoutBounds[app.orientation].getTop(), 2);
      l.width = app.scale(layoutBounds[app.orientation].getWidth(), 1);
      l.height = app.scale(layoutBounds[app.orientation].getHeight(), 2);
      container.setLayoutParams(l);
    }

    // Must run before the key listener is attached, because it creates lvw; after the first
    // successful build it returns at once and the existing lvw is kept.
    buildColumns();

    // CDadosCarregados.eventKeyMode chooses which key edge runs scripts: 1 for key down, 2 for key
    // up, 3 for both. Either way the listener returns false, so the ListView still performs its
    // own handling of the key.
    lvw.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {

        app.lastKeyEvent = event;

        boolean processed = false;
        int e = event.getAction();

        if (e == KeyEvent.ACTION_DOWN) {
          if (CDadosCarregados.eventKeyMode == 1 || CDadosCarregados.eventKeyMode == 3) {
            processed = true;
          }
        } else if (e == KeyEvent.ACTION_UP) {
          if (CDadosCarregados.eventKeyMode == 2 || CDadosCarregados.eventKeyMode == 3) {
            processed = true;
          }
        }

        // handleKey returns true when neither X15 nor a custom key action started, and only then
        // is the key passed to app.handleNavigationKey as page navigation.
        if (processed) {
          //fire the key scripts; if none ran, the key is handled by the page
          if (handleKey(KeyUtil.mapKeyCode(keyCode))) {
            app.handleNavigationKey(KeyUtil.mapKeyCode(keyCode));
          }
          return false;
        } else {
          //false to allow other processing of the key
          return false;
        }
      }
    });

    return true;
  }

  /**
   * Detaches only the key listener; the views, buffers and the other listeners stay in place.
   */
  @Override
  public boolean reset() {
    if (lvw != null) {
      lvw.setOnKeyListener(null);
    }
    return true;
  }

  /**
   * INVISIBLE keeps the space the control occupies in the layout; the form is redrawn either way.
   */
  @Override
  public void setVisible(boolean visible) {
    if (container != null) {
      container.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
    form.redraw();
  }

  /**
   * Parses the list of script flags (X1, X2...) and sets the class flags used to call them.
   *
   * @param flags
   */

  @Override
  public void parseFlags(String flags) {

    // Every flag is cleared first, so an empty string disables all script events, even though the
    // fields start true. Tokens are separated by CDadosCarregados.stxChar and compared without
    // case, and unknown tokens are ignored. For example, "X1", stxChar, "x6" enables only X1Flag
    // and X6Flag.
    X1Flag = false;
    X2Flag = false;
    X3Flag = false;
    X6Flag = false;
    X7Flag = false;
    X15Flag = false;
    X16Flag = false;
    X17Flag = false;
    X18Flag = false;

    if (flags.equals("")) {
      return;
    }

    CMyToken tok = new CMyToken(flags, CDadosCarregados.stxChar);
    String token = "";

    while (tok.HasTokens()) {
      token = tok.GetNextToken();

      if (token.equalsIgnoreCase("X1")) {
        X1Flag = true;
      } else if (token.equalsIgnoreCase("X2")) {
        X2Flag = true;
      } else if (token.equalsIgnoreCase("X3")) {
        X3Flag = true;
      } else if (token.equalsIgnoreCase("X6")) {
        X6Flag = true;
      } else if (token.equalsIgnoreCase("X7")) {
        X7Flag = true;
      } else if (token.equalsIgnoreCase("X15")) {
        X15Flag = true;
      } else if (token.equalsIgnoreCase("X16")) {
        X16Flag = true;
      } else if (token.equalsIgnoreCase("X17")) {
        X17Flag = true;
      } else if (token.equalsIgnoreCase("X18")) {
        X18Flag = true;
      }
    }
  }

  /**
   * Runs the scripts associated with a key.
   *
   * @param keyCode
   * @return true if no script was started
   */

  boolean handleKey(int keyCode) {

    // The actions are read lazily on the first key. If that read fails, actionCount stays -1 and
    // the next key tries again.
    if (actionCount == -1) {
      loadActions();
    }

    // Stored before any script starts, so scripts started for this key can read the code.
    CDadosCarregados.lastKeyCode = keyCode;

    // attempt to start the X15 command
    boolean startedX15 = false;
    // X15 runs for every key when enabled, and it does not prevent the key-specific actions below
    // from running as well.
    if (X15Flag) {
      startedX15 = (new ActionRunner(new Handler(), app)).runEvent(app.pageId, controlId, "X15");
    }

    // attempt to start the custom event
    boolean startedCustomEvent = false;

    boolean success = false;

    // The actions are started only if at least one loaded action has an event id equal to this key
    // code; the whole action list and the key are passed to runActions.
    if (actionCount > 0) {
      //check if there is an action for this key

      for (int i = 0; i < actionCount; i++) {
        if (actionIds[i] == keyCode) {
          success = true;
          break;
        }
      }

      if (success) {
        startedCustomEvent = new ActionRunner(new Handler(), app).runActions(actionCount, actions, actionTypes, controlId, keyCode, actionIds, null);
      }
    }

    boolean f;
    //If a script for the key was started, the key is not processed further
    if (startedX15 || startedCustomEvent) {
      f = false;
    } else {
      f = true;
    }

    return f;
  }

  /**
   * Actions associated with the current control for the current page
   */

  CommandContext[] actions;
  /**
   * Parallel arrays indexed by action, in ACTORD order: actionTypes holds ACTACT, and actionIds
   * holds the numeric event code taken from ACTEVN.
   */
  int[] actionTypes;
  int[] actionIds;
  int actionCount;

  /**
   * Reads this page's actions for this control whose ACTEVN does not start with X, V or S (COLLATE
   * NOCASE makes the prefix test ignore case), so only key-code actions are kept here. On a read
   * error a message is shown and actionCount keeps its old value. With no rows, actionCount
   * becomes 0 and the arrays stay null; handleKey then skips them through its actionCount > 0
   * test.
   */
  void loadActions() {

    String query = "Select ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA From " + app.subProjectPrefix + "MFACT Where ACTIDJ = " + app.pageId +
        " And ACTIDC = " + CUtil.IntToString(controlId) + " And ACTEVN Not Like 'X%' COLLATE NOCASE" +
        " And ACTEVN Not Like 'V%' COLLATE NOCASE And ACTEVN Not Like 'S%' COLLATE NOCASE" +
        " Order By ACTORD Asc";

    DbCursor cursor = new DbCursor(CDadosCarregados.configDb);
    if (!cursor.execute(query)) {
      CUtil.showMessage("Error", "Error reading the actions of the page!", app, app.uiHandler);
      cursor.close();
      return;
    }

    // The arrays are sized from this count before iterating, and the loop below fills one slot per
    // cursor row.
    actionCount = cursor.getRowCount();
    if (actionCount == 0) {
      cursor.close();
      return;
    }

    actions = new CommandContext[actionCount];
    actionTypes = new int[actionCount];
    actionIds = new int[actionCount];

    cursor.moveFirst();

    int i = 0;
    while (! cursor.isEof()) {
      actions[i] = new CommandContext();
      //ACTPAR
      actions[i].parameters = cursor.getString(2);
      //ACTIDA
      actions[i].actionId = CUtil.StringToInt(cursor.getString(4));
      actions[i].arguments = null;
      //ACTACT
      actionTypes[i] = CUtil.StringToInt(cursor.getString(1));
      //ACTEVN
      actionIds[i] = CUtil.StringToInt(cursor.getString(0));
      cursor.moveNext();
      i += 1;
    }

    cursor.close();
  }

  /**
   * Does nothing when hasAggregates is false, so the color tables are never enabled that way. It
   * must run before buildColumns for the per-cell color arrays to be allocated. A positive height
   * is scaled on the vertical axis and stored in both pendingWidth fields.
   */
  void setAggregateOptions(boolean hasAggregates, boolean flagB, int height, boolean transparentBackground,
      int evenRowColor, int oddRowColor, int highlightColor, int backgroundColor, int flagCount, boolean flagC, boolean flagD, boolean flagE) {

    if (! hasAggregates) {
      return;
    }

    this.hasAggregates = hasAggregates;
    this.flagB = flagB;
    this.evenRowColor = evenRowColor;
    this.oddRowColor = oddRowColor;
    this.highlightColor = highlightColor;
    this.listBackgroundColor = backgroundColor;
    this.flagCount = flagCount;
    this.flagC = flagC;
    this.flagD = flagD;
    this.flagE = flagE;

    if (this.hasAggregates && height > 0) {
      pendingWidth = app.scale(height, 2);
      pendingWidth2 = pendingWidth;
    }

    this.transparentBg = transparentBackground;
  }

  /**
   * Header buttons are not disabled here; their X16 click handler checks enabled at click time
   * instead.
   */
  @Override
  public void setEnabledState(boolean enabled2) {

    enabled = enabled2;

    if (container != null) {
      container.setEnabled(enabled);
    }

    if (lvw != null) {
      lvw.setEnabled(enabled);
    }
  }

  /**
   * STANDARD mode sets container.standardStyle and pads the container by 1 pixel on three sides
   * and 2 at the bottom; the other modes remove the padding.
   */
  @Override
  public void setDisplayMode(BaseControl.DisplayMode mode) {

    displayMode = mode;

    if (container != null) {
      container.standardStyle = (displayMode == BaseControl.DisplayMode.STANDARD);

      if (displayMode == BaseControl.DisplayMode.STANDARD) {
        container.setPadding(1,1,1,2);
      } else {
        container.setPadding(0,0,0,0);
      }
    }
  }

  /**
   * Only stores the spec and requests a redraw; getCellColors resolves textColor as the default
   * text color of each cell.
   */
  @Override
  public void setTextColor(String color) {

    textColor = color;

    if (lvw != null) {
      TableListAdapter x = (TableListAdapter) lvw.getAdapter();

      if (x != null) {
        x.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void setFontSize(int fontSize2) {
    fontSize = fontSize2;
  }

  /**
   * Any exception while applying the colors is swallowed, so the field is already updated even
   * when the views were not.
   */
  @Override
  public void setBackgroundColor(String backgroundColor2) {

    this.backgroundColor = backgroundColor2;

    if (CUtil.StringToInt(backgroundColor2) < 0) {
      bgColor = 0;
    } else {
      bgColor = CUtil.StringToColor(backgroundColor2);
    }

    try {

      if (container != null) {
        if (transparentBg) {
          container.setBackgroundColor(0);
        } else {
          container.setBackgroundColor(bgColor);
        }
      }

      if (lvw != null) {
        if (transparentBg) {
          lvw.setBackgroundColor(0);
          lvw.setCacheColorHint(0);
          lvw.setScrollingCacheEnabled(false);
        } else {
          lvw.setBackgroundColor(bgColor);
        }

        TableListAdapter x = (TableListAdapter) lvw.getAdapter();

        if (x != null) {
          x.notifyDataSetChanged();
        }
      }

    } catch (Exception e) {
    }
  }

  /**
   * fontStyle maps to typeface flags: 1, 4, 5 and 6 add bold, and 3, 4, 6 and 7 add italic. For
   * example, 6 gives BOLD|ITALIC, 5 gives BOLD only, and 2 gives NORMAL. The adapter refresh is
   * posted to the UI thread because this can be called off that thread.
   */
  @Override
  public void updateStyleFlags() {

    typefaceFlags = Typeface.NORMAL;

    if (fontStyle == 1 || fontStyle == 4 || fontStyle == 5 || fontStyle == 6) {
      typefaceFlags |= Typeface.BOLD;
    }

    if (fontStyle == 3 || fontStyle == 4 || fontStyle == 6 || fontStyle == 7) {
      typefaceFlags |= Typeface.ITALIC;
    }

    typeface = CUtil.GetTypeface(fontName, fontStyle);

    if (pendingWidth2 <= 0) {
      pendingWidth = pendingWidth2;
    }

    if (lvw != null) {
      CUtil.RunOnUiThread(false, app.uiHandler, new UiTask() {

        @Override
        public void run() {
          TableListAdapter x = (TableListAdapter) lvw.getAdapter();

          if (x != null) {
            x.notifyDataSetChanged();
          }
        }
      });
    }
  }

  //Header options
  boolean showBorders;
  /**
   * rowHeight is used as the font size of the header buttons, not as their height; the header
   * height is measured in buildColumns.
   */
  int rowHeight;
  String headerTextColor;
  int headerFontStyle;
  String backgroundColorSpec;

  int textStyle;

  /**
   * Must be called before buildColumns, which reads these values when it creates the header
   * buttons. A rowHeight of zero or less becomes 10, and the header style uses the same bold and
   * italic mapping as updateStyleFlags.
   */
  public void setHeaderOptions(boolean showBorders, int rowHeight, String textColor, int fontStyle, String backgroundColorSpec) {
    this.showBorders = showBorders;
    this.rowHeight = rowHeight;
    this.headerTextColor = textColor;
    this.headerFontStyle = fontStyle;
    this.backgroundColorSpec = backgroundColorSpec;

    if (this.rowHeight <= 0) {
      this.rowHeight = 10;
    }

    textStyle = Typeface.NORMAL;

    if (this.headerFontStyle == 1 || this.headerFontStyle == 4 || this.headerFontStyle == 5 || this.headerFontStyle == 6) {
      textStyle |= Typeface.BOLD;
    }

    if (this.headerFontStyle == 3 || this.headerFontStyle == 4 || this.headerFontStyle == 6 || this.headerFontStyle == 7) {
      textStyle |= Typeface.ITALIC;
    }

    boldTypeface = CUtil.GetTypeface(fontName, this.headerFontStyle);
  }

  public int getSelectedRow() {
    return selectedRow;
  }

  /**
   * columnIndexes exists only in sourceMode 3 and holds each column's zero-based field index in
   * the result set.
   */
  int columnCount;
  int[] columnIndexes;

  /**
   * Display order of the columns, set to identity in buildColumns; refreshColumnLayout and
   * refreshHeaderLayout place the columns in this order.
   */
  int[] columnOrder;

  /**
   * Cell texts, indexed by column and then by row.
   */
  String[][] cellData;
  /**
   * Ids of the variables bound to each column, -1 for none. columnIdA is used when it is in 0..999
   * and set without app; columnIdB is used when it is in 0..99 and set with app.
   */
  int[] columnIdA;
  int[] columnIdB;
  int[] columnAlign;
  int[] columnWidths;
  /**
   * Unscaled design width from PTDWDT. setColumnWidth sets it to -1, which makes
   * refreshColumnLayout keep the computed width instead of rescaling it.
   */
  int[] columnWidthSpec;
  /**
   * Always 0 or 1 after buildColumns, so widths can be multiplied by it: a hidden column
   * contributes 0 pixels.
   */
  int[] columnVisible;

  //sign display of numeric columns
  int[] columnFormat;
  //thousands separator of numeric columns (empty when not used)
  String[] columnPrefix;
  //decimal separator of numeric columns
  String[] decimalSeparators;

  /** Default typeface. */

  Typeface typeface;

  /**
   * Bold and italic flags derived from fontStyle in updateStyleFlags and used for measuring text
   * in setColumnWidth.
   */
  int typefaceFlags;

  /** Typeface of the header buttons. */

  Typeface boldTypeface;

  /**
   * Read from PTDRZS equal to 1 and passed as the last argument of CUtil.FormatDouble when numeric
   * cells are rounded.
   */
  boolean[] boldFlags;
  //text appended to the formatted cells
  String[] cellTemplates;
  /**
   * headerButtons stays filled with nulls unless showBorders was set when buildColumns ran.
   */
  String[] headerLabels;
  Button[] headerButtons;

  /**
   * Column kind read from PTDIPT: 1 is text truncated to a mask length, 2 is numeric (9 is stored
   * as 2), and 3, 4 and 8 go through the CUtil date, time and date-time helpers. Any other value
   * is shown unchanged.
   */
  int[] columnTypes;
  /**
   * decimalPlaces -1 means no rounding, and maskLengths -1 means no truncation.
   */
  int[] decimalPlaces;
  int[] maskLengths;
  /**
   * For types 3, 4 and 8, prefixes (PTDMSK) is the pattern formatCell formats with, and suffixes
   * (PTDMKV) is the pattern used to parse the stored text in formatCell and findRow and to format
   * it in getCellText and updateVariables; both are empty for the other types.
   */
  String[] prefixes;
  String[] suffixes;
  /**
   * Expression sources re-evaluated on each load: expressions gives the decimal places,
   * leftExpressions the thousands separator, rightExpressions the decimal separator, and
   * footerExpressions the text appended to every formatted cell.
   */
  String[] expressions;
  String[] leftExpressions;
  String[] rightExpressions;
  String[] footerExpressions;

  /**
   * Aggregate kind per column: 1 or below means none, 3 average, 4 count, 5 minimum, 6 maximum, 7
   * shows aggregateLabels, and any other value above 1 sums the column.
   */
  int[] aggregateTypes;
  String[] aggregateLabels;
  double[] aggregateValues;
  /**
   * True when PTDMLT is "1"; buildColumns uses it only to set hasCheckable.
   */
  boolean[] hasAggregate;

  /**
   * Default cell backgrounds, alternating by row parity, used by getCellColors when no color was
   * set.
   */
  int evenRowColor;
  int oddRowColor;

  /**
   * Sum of the visible column widths in pixels; the header row and the list get this width even
   * when it exceeds the control.
   */
  int totalWidth;

  void buildColumns() {

    // After a successful build this returns at once; a build that fails part-way leaves viewBuilt
    // false so a later call starts again.
    if (viewBuilt) {
      return;
    }

    //get columns
    String query;
    // Counts the column rows only; rows with PTDPAR above 0 describe joins and are read by
    // buildQuery.
    query = "Select PTDLBL From " + app.subProjectPrefix + "MFPTD Where PTDIDC = " + CUtil.IntToString(controlId) + " And PTDPAR = 0";

    DbCursor cursor = new DbCursor(CDadosCarregados.configDb);
    if (!cursor.execute(query)) {
      CUtil.showMessage("Error", "Error reading the columns from the ListView!", app, app.uiHandler);
      cursor.close();
      return;
    }

    columnCount = cursor.getRowCount();

    // Allocated before the loop because the loop below fills it only in sourceMode 3.
    if (sourceMode == 3) {
      columnIndexes = new int[columnCount];
    }

    // The inner row arrays stay null until allocateBuffers sizes them for the query result.
    cellData = new String[columnCount][];

    if (hasAggregates) {
      cellColors = new int[columnCount][];
      cellColorSet = new boolean[columnCount][];
      cellTextColors = new int[columnCount][];
      cellTextSet = new boolean[columnCount][];
    }

    columnOrder = new int[columnCount];

    for (int i = 0; i < columnCount; i++ ) {
      cellData[i] = null;
      columnOrder[i] = i;

      if (hasAggregates) {
        cellColors[i] = null;
        cellColorSet[i] = null;
        cellTextColors[i] = null;
        cellTextSet[i] = null;
      }
    }

    // No row buffer exists yet, so capacity is 0 until loadData allocates it.
    bufferSize = 0;

    //get schema
    cursor = new DbCursor(CDadosCarregados.configDb);
    // With no columns the arrays are not allocated, and the loop below has no rows to read.
    if (columnCount != 0) {
      columnIdA = new int[columnCount];
      columnIdB = new int[columnCount];
      columnAlign = new int[columnCount];
      columnWidths = new int[columnCount];
      columnWidthSpec = new int[columnCount];
      headerLabels = new String[columnCount];
      headerButtons = new Button[columnCount];

      columnTypes = new int[columnCount];
      decimalPlaces = new int[columnCount];
      maskLengths = new int[columnCount];
      prefixes = new  String[columnCount];
      suffixes = new  String[columnCount];

      aggregateTypes = new int[columnCount];
      aggregateLabels = new String[columnCount];
      aggregateValues = new double[columnCount];
      hasAggregate = new boolean[columnCount];

      columnVisible = new int[columnCount];
      columnFormat = new int[columnCount];
      columnPrefix = new String[columnCount];
      decimalSeparators = new String[columnCount];
      boldFlags = new boolean[columnCount];
      cellTemplates = new String[columnCount];
      expressions = new String[columnCount];
      leftExpressions = new String [columnCount];
      rightExpressions = new String [columnCount];
      footerExpressions = new String [columnCount];

      for (int i = 0; i < columnCount; i++) {
        columnIdA[i] = -1;
        columnIdB[i] = -1;
      }
    }

    // Field positions used below: 1 PTDWDT, 3 PTDVAR, 5 PTDALI, 6 PTDRND, 7 PTDTXT, 8 PTDCAL, 9
    // PTDCAT, 10 PTDLVR, 11 PTDIND, 12 PTDIPT, 13 PTDMXL, 14 PTDMSK, 15 PTDMKV, 16 PTDMLT, 17
    // PTDVSB, 18 PTDSGN, 19 PTDTSP, 20 PTDDSP, 21 PTDRZS, 22 PTDSFX. Rows come in PTDORD order, so
    // array index kk follows the column order.
    if (! cursor.execute("Select PTDLBL, PTDWDT, PTDORD, PTDVAR, '1', PTDALI, PTDRND, PTDTXT, PTDCAL, PTDCAT," +
        " PTDLVR, PTDIND, PTDIPT, PTDMXL, PTDMSK, PTDMKV, PTDMLT, PTDVSB, PTDSGN, PTDTSP, PTDDSP, PTDRZS, PTDSFX" +
        " From " + app.subProjectPrefix + "MFPTD Where PTDIDC = " + CUtil.IntToString(controlId) + " And PTDPAR = 0 Order By PTDORD Asc")) {
      CUtil.showMessage("Error", "Error reading the columns from the ListView!", app, app.uiHandler);
      cursor.close();
      return;
    }

    cursor.moveFirst();

    hasCheckable = false;

    int kk = 0;
    while (! cursor.isEof()) {

      // get the column data
      columnAlign[kk] = CUtil.StringToInt(cursor.getString(5));
      columnWidthSpec[kk] = CUtil.StringToInt(cursor.getString(1));

      // In the non-zero orientation with rotation mode 1 or 2, the design width is first converted
      // with convertHorizontal and then scaled; refreshColumnLayout repeats this rule.
      if (app.orientation != 0 && (CDadosCarregados.rotationMode == 1 || CDadosCarregados.rotationMode == 2)) {
        columnWidths[kk] = app.scale(app.convertHorizontal(columnWidthSpec[kk]), 1);
      } else {
        columnWidths[kk] = app.scale(columnWidthSpec[kk], 1);
      }

      headerLabels[kk] = cursor.getString(7);
      columnIdA[kk] = CUtil.StringToInt(cursor.getString(3));
      columnIdB[kk] = CUtil.StringToInt(cursor.getString(10));
      columnTypes[kk] = CUtil.StringToInt(cursor.getString(12));

      // type 9 is handled as type 2
      if (columnTypes[kk] == 9) {
        columnTypes[kk] = 2;
      }

      // Text column: an empty PTDMXL gives -1 (no truncation); otherwise it is the number of
      // characters kept by formatCell.
      if (columnTypes[kk] == 1) {
        decimalPlaces[kk] = 0;
        String txt = cursor.getString(13);

        if (txt.equals("")) {
          maskLengths[kk] = -1;
        } else {
          maskLengths[kk] = CUtil.StringToInt(txt);
        }

        prefixes[kk] = "";
        suffixes[kk] = "";
      } else if (columnTypes[kk] == 2) {
        expressions[kk] = cursor.getString(6);
        maskLengths[kk] = -1;
        prefixes[kk] = "";
        suffixes[kk] = "";

        columnFormat[kk] = CUtil.StringToInt(cursor.getString(18));
        leftExpressions[kk] = cursor.getString(19);
        rightExpressions[kk] = cursor.getString(20);
        boldFlags[kk] = (CUtil.StringToInt(cursor.getString(21)) == 1)?true:false;
      } else if (columnTypes[kk] == 3) {
        decimalPlaces[kk] = 0;
        maskLengths[kk] = -1;
        prefixes[kk] = cursor.getString(14);
        suffixes[kk] = cursor.getString(15);
      } else if (columnTypes[kk] == 4) {
        decimalPlaces[kk] = 0;
        maskLengths[kk] = -1;
        prefixes[kk] = cursor.getString(14);
        suffixes[kk] = cursor.getString(15);
      } else if (columnTypes[kk] == 8) {
        decimalPlaces[kk] = 0;
        maskLengths[kk] = -1;
        prefixes[kk] = cursor.getString(14);
        suffixes[kk] = cursor.getString(15);
      } else {
        decimalPlaces[kk] = 0;
        maskLengths[kk] = -1;
        prefixes[kk] = "";
        suffixes[kk] = "";
      }

      // aggregateValues is reset here and again by loadData before each fill.
      aggregateTypes[kk] = CUtil.StringToInt(cursor.getString(8));
      aggregateLabels[kk] = cursor.getString(9);
      aggregateValues[kk] = 0;
      hasAggregate[kk] = (cursor.getString(16).equals("1")) ? true : false;

      if (hasAggregate[kk]) {
        hasCheckable = true;
      }

      if (sourceMode == 3) {
        // PTDIND counts fields from 1; storing it minus 1 gives the zero-based index fillRows
        // passes to queryDef.getString, so "3" reads field 2.
        columnIndexes[kk] = CUtil.StringToInt(cursor.getString(11)) - 1;
      }

      columnVisible[kk] = CUtil.StringToInt(cursor.getString(17));

      footerExpressions[kk] = cursor.getString(22);

      // The expressions are evaluated here without variables; loadData evaluates them again with
      // the load's variable set.
      if (columnTypes[kk] == 2) {
        // number of decimals and separators of numeric columns

        if (expressions[kk].equals("")) {
          decimalPlaces[kk] = -1;
        } else {
          decimalPlaces[kk] = CUtil.StringToInt(app.CalculaExpressaoNum(expressions[kk], null));
        }

        columnPrefix[kk] = app.CalculaExpressaoStr(leftExpressions[kk], null);
        decimalSeparators[kk] = app.CalculaExpressaoStr(rightExpressions[kk], null);

        // An empty decimal separator defaults to ".", the separator used by the numeric text.
        if (decimalSeparators[kk].equals("")) {
          decimalSeparators[kk] = ".";
        }

        // A thousands separator equal to the decimal separator is dropped. For example, if both
        // are ",", formatCell only replaces "." with "," and does no grouping.
        if (columnPrefix[kk].equals(decimalSeparators[kk])) {
          columnPrefix[kk] = "";
        }
      }

      // Text appended to every formatted data cell of this column by formatCell.
      cellTemplates[kk] = app.CalculaExpressaoStr(footerExpressions[kk], null);

      // Any non-zero PTDVSB counts as visible, so "5" becomes 1.
      if (columnVisible[kk] != 0) {
        columnVisible[kk] = 1;
      }

      kk = kk + 1;
      cursor.moveNext();
    }

    //clear the variables of the columns and sum the width of the visible columns
    totalWidth = 0;
    // Bound variables are emptied once the columns are known, and totalWidth is summed over
    // visible columns only.
    for (int i = 0; i < columnCount; i++) {

      if (columnIdA[i] >= 0 && columnIdA[i] < 1000) {
        CDadosCarregados.setVariable(null, null, columnIdA[i], "", false, true, app.subProjectPrefix);
      }

      if (columnIdB[i] >= 0 && columnIdB[i] < 100) {
        CDadosCarregados.setVariable(app, null, columnIdB[i], "", false, true, app.subProjectPrefix);
      }

      totalWidth += columnWidths[i] * columnVisible[i];
    }

    lvw = new ListTableView(this, app);

    // Modes 0 and 3 hide the divider by giving it zero height.
    if (dividerMode == 0 || dividerMode == 3) {
      lvw.setDividerHeight(0);
    } else {
      lvw.setDivider(new ColorDrawable(dividerColor));
      lvw.setDividerHeight(1);
    }

    // Focus in touch mode lets the key listener attached in createView receive keys after a tap.
    lvw.setFocusable(true);
    lvw.setFocusableInTouchMode(true);

    // A cache color hint of 0 and a disabled scrolling cache keep the ListView from painting a
    // solid color behind the rows while scrolling, so the transparent background stays
    // see-through.
    if (transparentBg) {
      lvw.setBackgroundColor(0);
      lvw.setCacheColorHint(0);
      lvw.setScrollingCacheEnabled(false);
    } else {
      lvw.setBackgroundColor(bgColor);
    }

    lvw.setEnabled(enabled);

    // A click selects the row without a named event and moves focus back to the list, so later key
    // presses reach the key listener.
    lvw.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View v,
              int position, long id) {
        selectRow(position, "");
        lvw.requestFocus();
      }
    });

    // Selection moves made by the ListView itself, for example from keys, are followed only after
    // a row has been selected once.
    lvw.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
          //only follows the selection after a row was selected
          if (selectedRow < 0) {
            return;
          }

          selectRow(position, "");
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    });

    // The listener is registered only if X2 or X3 was enabled when the view was built; the handler
    // checks each flag again when focus changes.
    if (X2Flag || X3Flag) {
      lvw.setOnFocusChangeListener(new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

          if (hasFocus && X2Flag) {
            (new ActionRunner(new Handler(), app)).runEvent(app.pageId, controlId, "X2");
          }

          if (!hasFocus&& X3Flag) {
            (new ActionRunner(new Handler(), app)).runEvent(app.pageId, controlId, "X3");
          }
        }
      });
    }

    // The gesture detector is installed only if X7, X1 or X18 was enabled at build time. onTouch
    // returns the detector's result, so when X1Flag is set the tap's up event is consumed here.
    // Such a tap is then handled by selectRow(i, "X1") and not by the item click listener.
    if (X7Flag || X1Flag || X18Flag) {

      final GestureDetector simpleGestureDetector = new GestureDetector(app, new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDoubleTap(MotionEvent e) {

          // A double tap on a row selects it with event X7; a double tap below the last row fires
          // X7 without changing the selection.
          if (X7Flag) {
            int i = lvw.pointToPosition((int) e.getX(), (int) e.getY());
            if (i != ListView.INVALID_POSITION) {
              selectRow(i, "X7");
            } else {
              (new ActionRunner(new Handler(), app)).runEvent(app.pageId, controlId, "X7");
            }
            return true;
          } else {
            return false;
          }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

          if (X1Flag) {
            int i = lvw.pointToPosition((int) e.getX(), (int) e.getY());
            if (i != ListView.INVALID_POSITION) {
              selectRow(i, "X1");
            } else {
              (new ActionRunner(new Handler(), app)).runEvent(app.pageId, controlId, "X1");
            }
            return true;
          } else {
            return false;
          }
        }

        @Override
      public void onLongPress(MotionEvent e) {

          // The form's long-press listener is notified first, whether or not X18 is enabled.
          if (form.longPressListener != null) {
            form.longPressListener.onLongPress(form, false);
          }

          if (X18Flag) {
            int i = lvw.pointToPosition((int) e.getX(), (int) e.getY());
            if (i != ListView.INVALID_POSITION) {
              selectRow(i, "X18");
            } else {
              (new ActionRunner(new Handler(), app)).runEvent(app.pageId, controlId, "X18");
            }
          }
      }});

      lvw.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          return simpleGestureDetector.onTouchEvent(event);
        }
      });
    }

    // Header buttons are created only when showBorders is set; each button is placed at the
    // running x offset of the visible columns.
    if (showBorders) {
      headerLayout = new AbsoluteLayout(app);
      headerLayout.setBackgroundColor(0);
      int x = 0;
      for (int i = 0; i < columnCount; i++) {

        Button newButton = new Button(app);
        newButton.setText(headerLabels[i]);
        newButton.setTypeface(boldTypeface, textStyle);
        newButton.setTextSize(CDadosCarregados.textSizeUnit, app.scaleFontSize(rowHeight));

        // Alignment 2 centers the label, 3 right-aligns it, and any other value left-aligns it.
        if (columnAlign[i] == 2) {
          newButton.setGravity(Gravity.CENTER);
        } else if (columnAlign[i] == 3) {
          newButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } else {
          newButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        newButton.setTextColor(CUtil.StringToColor(this.headerTextColor));

        // A spec of -1 makes the button transparent, -2 uses the default small button drawable,
        // and any other value tints that drawable with the color using MULTIPLY.
        if (CUtil.StringToInt(backgroundColorSpec) == -1) {
          newButton.setBackgroundColor(0);
        } else if (CUtil.StringToInt(backgroundColorSpec) == -2) {
          newButton.setBackgroundDrawable(newButton.getResources().getDrawable(cds.CDS.ePickingLite.R.drawable.my_btn_default_small));
        } else {
          newButton.setBackgroundDrawable(newButton.getResources().getDrawable(cds.CDS.ePickingLite.R.drawable.my_btn_default_small));
          newButton.getBackground().setColorFilter(CUtil.StringToColor(backgroundColorSpec), PorterDuff.Mode.MULTIPLY) ;
        }

        newButton.setPadding(5, 0, 5, 0);
        newButton.setIncludeFontPadding(false);

        // the header height follows the text height of the first button
        if (i == 0) {
          // The header height is measured once from the first button's paint: the bounds of a
          // sample string with capitals, descenders and digits, times 1.6. For example, 20-pixel
          // bounds give a 32-pixel header used by every button and as the list's top offset.
          Rect bounds = new Rect();
          Paint textPaint = newButton.getPaint();
          textPaint.getTextBounds("XIJPxijp09", 0, 10, bounds);
          rowPixelHeight = (int) (bounds.height() * 1.6);
        }

        if (X16Flag) {
          final int colIdx = i;
          newButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {

              if (enabled) {
                // Scripts receive the clicked column counted from 1, so the third header button
                // sets 3; clicks are ignored while the control is disabled.
                CDadosCarregados.clickedColumn = colIdx + 1;
                (new ActionRunner(new Handler(), app)).runEvent(app.pageId, controlId, "X16");
              }
            }
          });
        }

        // A hidden column gets a zero-width button and does not advance x, so the next visible
        // column starts at the same place.
        headerLayout.addView(newButton, i, new AbsoluteLayout.LayoutParams(Math.max(columnWidths[i] * columnVisible[i], 0), rowPixelHeight, x, 0));
        x += columnWidths[i] * columnVisible[i];
        headerButtons[i] = newButton;
      }

      // The list sits below the buttons, at y equal to the header height, and is shorter than the
      // control by that height.
      headerLayout.addView(lvw, columnCount - 1, new AbsoluteLayout.LayoutParams(totalWidth, app.scale(layoutBounds[app.orientation].getHeight(), 2) - rowPixelHeight, 0, rowPixelHeight));
      contentView.addView(headerLayout, 0, new AbsoluteLayout.LayoutParams(totalWidth, app.scale(layoutBounds[app.orientation].getHeight(), 2), 0, 0));
    } else {
      contentView.addView(lvw, 0, new AbsoluteLayout.LayoutParams(totalWidth, app.scale(layoutBounds[app.orientation].getHeight(), 2), 0, 0));
    }

    cursor.close();

    // Marked built only after every step above succeeded.
    viewBuilt = true;

    // Depends on totalWidth, which was computed above.
    updateFullWidthFlag();
  }

  /**
   * Records the previous row and highlight before changing them, redraws, and writes the row's
   * cells to the bound variables before any script runs, so scripts see the new values.
   */
  void selectRow(int row, String event) {
    int previousRow = selectedRow;
    int previousHighlight = highlightedRow;
    selectedRow = row;
    highlightedRow = lastKeyEvent;

    TableListAdapter adapter = (TableListAdapter) lvw.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }

    updateVariables(row);

    boolean fired = false;
    // X6 fires when the row changed, or, with aggregates in MODE_MULTI, when only the highlight
    // changed. The event name is passed to X6 as its argument instead of being run itself. For
    // example, a tap on a new row with X6 enabled runs X6 with "X1", while a tap on the row
    // already selected runs X1 directly through the branch below.
    if (X6Flag && (previousRow != row || hasAggregates && flagCount == MODE_MULTI && highlightedRow != previousHighlight)) {
      fired = true;
      ActionRunner runner = new ActionRunner(new Handler(), app);
      if (event.equals("")) {
        runner.runEvent(app.pageId, controlId, "X6");
      } else {
        runner.runEventWithArgument(app.pageId, controlId, "X6", event);
      }
    }

    if (!fired && !event.equals("")) {
      new ActionRunner(new Handler(), app).runEvent(app.pageId, controlId, event);
    }
  }

  /**
   * Returns "" on success or when there is nothing to load, otherwise an error text. Mode 1 fills
   * in a background thread, mode 3 publishes all rows only at the end, and other modes fill on the
   * calling thread in batches.
   */
  String loadData(final int mode) {
    // Waits for a running loadData to finish its setup; busy is released before a background fill
    // completes, so a new call can then cancel that fill.
    while (busy) {
      CUtil.Sleep(100);
    }
    busy = true;

    // Source modes 0 and 1 run no query, so loading is a no-op for them.
    if (sourceMode != 1 && sourceMode != 0) {
      // stop a load that is still running
      if (loading) {
        cancelLoad = true;
      }
      // The old fill must stop before the buffers and counters are reset below, because it writes
      // into them.
      while (loading) {
        CUtil.Sleep(100);
      }
      cancelLoad = false;
      // cleared only now: the fill that was stopped reads it for its next page
      queryText = "";

      if (columnCount == 0) {
        busy = false;
        return "";
      }

      // The adapter is removed on the UI thread so the list shows no stale rows while the buffers
      // are replaced.
      rowCounter.set(0);
      CUtil.RunOnUiThread(true, app.uiHandler, new UiTask() {
        @Override
        public void run() {
          uiRowCounter.set(0);
          lvw.setAdapter(null);
        }
      });

      // Selection is reset because the row indexes refer to the previous result.
      lastRowB = -1;
      lastRowA = -1;
      selectedRow = -1;

      // Variable set handed to the expression translator and to the separator expressions below;
      // it holds this project's numeric and string variable arrays.
      TempVars vars = new TempVars();
      vars.errorState = new ErrorState();
      vars.errorState.level = 0;
      vars.errorState.code = 0;
      vars.errorState.message = "";
      vars.errorState.details = "";
      vars.recordCount = new IntHolder(0);
      vars.popup = new IntHolder(0);
      vars.subProjectPrefix = app.subProjectPrefix;

      VariableList projectVariables = new VariableList(null);
      StringVariableList projectStringVariables = new StringVariableList(null);
      CDadosCarregados.resolveVariableArrays(app.subProjectPrefix, projectVariables, projectStringVariables);
      vars.variaveisProject = projectVariables.values;
      vars.variaveisStringProject = projectStringVariables.values;

      // Bound variables are emptied since no row is selected after a reload.
      clearVariables();

      // Builds or reuses the select, from and join clauses; an error text from it is returned to
      // the caller.
      String error = buildQuery();
      if (!error.equals("")) {
        busy = false;
        return error;
      }

      if (queryDef == null) {
        busy = false;
        return "";
      }

      ExpressionTranslator translator = new ExpressionTranslator(app);
      StringHolder holder = new StringHolder("");
      String sql;

      // Source mode 2 assembles the statement from the built clauses; sourceMode 3 translates
      // sourceClause as the whole statement.
      if (sourceMode == 2) {
        sql = "Select " + selectClause + " From " + fromClause;

        if (!whereClause.equals("")) {
          // With joins present, the filter is added with And. A filter that begins with ORDER BY
          // or GROUP BY, including the two-space spelling, is appended as is. For example, joins
          // "T2.B = T1.A" and filter "Qty > 0" give "... Where T2.B = T1.A And Qty > 0", while
          // filter "ORDER BY Name" gives "... Where T2.B = T1.A ORDER BY Name".
          if (versionText.equals("2.4")) {
            sql = sql + " Where " + whereClause;
            String order = translator.translateClause(orderClause, null, queryDef.quoteIdentifiers, false, queryDef.tablePrefix, vars);
            String filter = translator.translateClause(havingClause, null, queryDef.quoteIdentifiers, false, queryDef.tablePrefix, vars);

            if (!filter.equals("")) {
              String trimmed = filter.trim();
              if (!CUtil.Left(trimmed, 8).equalsIgnoreCase("ORDER BY")
                  && !CUtil.Left(trimmed, 8).equalsIgnoreCase("GROUP BY")
                  && !CUtil.Left(trimmed, 9).equalsIgnoreCase("ORDER  BY")
                  && !CUtil.Left(trimmed, 9).equalsIgnoreCase("GROUP  BY")) {
                sql = sql + " And " + trimmed;
              } else {
                sql = sql + " " + trimmed;
              }
            }

            if (!order.equals("")) {
              sql = sql + " Order By " + order.trim();
            }
          } else {
            // translateExpression receives the statement built so far through holder and may
            // rewrite it, so the statement is read back from holder.value before the Where is
            // added.
            holder.value = sql;
            String filter = translator.translateExpression(havingClause, vars, 1, 1, holder, queryDef.quoteIdentifiers, queryDef.useNoLock, queryDef.tablePrefix, null, 0, null, 0);
            String translatedSql = holder.value;
            String trimmed = filter.trim();
            sql = translatedSql + " Where " + whereClause;

            if (!trimmed.equals("")) {
              sql = sql + " And " + trimmed;
            }

            String order = translator.translateExpression(orderClause, vars, 1, 1, null, true, false, "", null, 0, null, 0).trim();
            if (!order.equals("")) {
              sql = sql + " Order By " + order;
            }
          }
        } else if (versionText.equals("2.4")) {
          // Without joins, the filter becomes the Where clause unless it begins with ORDER BY or
          // GROUP BY, in which case it is appended as is.
          String order = translator.translateClause(orderClause, null, queryDef.quoteIdentifiers, false, queryDef.tablePrefix, vars);
          String filter = translator.translateClause(havingClause, null, queryDef.quoteIdentifiers, false, queryDef.tablePrefix, vars);

          if (!filter.equals("")) {
            String trimmed = filter.trim();
            sql = !CUtil.Left(trimmed, 8).equalsIgnoreCase("ORDER BY")
                && !CUtil.Left(trimmed, 8).equalsIgnoreCase("GROUP BY")
                && !CUtil.Left(trimmed, 9).equalsIgnoreCase("ORDER  BY")
                && !CUtil.Left(trimmed, 9).equalsIgnoreCase("GROUP  BY") ? sql + " Where " + trimmed : sql + " " + trimmed;
          }

          if (!order.equals("")) {
            sql = sql + " Order By " + order.trim();
          }
        } else {
          // Same holder round trip as above, without join conditions.
          holder.value = sql;
          String filter = translator.translateExpression(havingClause, vars, 1, 1, holder, queryDef.quoteIdentifiers, queryDef.useNoLock, queryDef.tablePrefix, null, 0, null, 0);
          sql = holder.value;
          String trimmed = filter.trim();

          if (!trimmed.equals("")) {
            sql = sql + " Where " + trimmed;
          }

          String order = translator.translateExpression(orderClause, vars, 1, 1, null, true, false, "", null, 0, null, 0).trim();
          if (!order.equals("")) {
            sql = sql + " Order By " + order;
          }
        }
      } else {
        sql = translator.translateExpression(sourceClause, vars, 1, 1, null, true, false, "", null, 0, null, 0);
      }

      // The old row arrays and color arrays are released so allocateBuffers and setCellColors size
      // new ones for this result.
      for (int column = 0; column < columnCount; column++) {
        if (cellData[column] != null) {
          cellData[column] = null;
        }

        if (hasAggregates) {
          if (cellColors != null) {
            if (cellColors[column] != null) {
              cellColors[column] = null;
            }
            if (cellColorSet[column] != null) {
              cellColorSet[column] = null;
            }
          }
        }

        if (hasAggregates) {
          if (cellTextColors != null) {
            if (cellTextColors[column] != null) {
              cellTextColors[column] = null;
            }
            if (cellTextSet[column] != null) {
              cellTextSet[column] = null;
            }
          }
        }
      }

      bufferSize = 0;
      hasFooter = false;
      footerRow = -1;
      aggregateRow = -1;

      // Aggregates start from 0 for every column with a type above 1; fillRows seeds minimum and
      // maximum from the first row.
      for (int column = 0; column < columnCount; column++) {
        if (aggregateTypes[column] > 1) {
          aggregateValues[column] = 0.0;
          hasFooter = true;
        }

        // The numeric formats and cell suffixes are evaluated again, now with this load's
        // variables, so they can depend on current values.
        if (columnTypes[column] == 2) {
          if (expressions[column].equals("")) {
            decimalPlaces[column] = -1;
          } else {
            decimalPlaces[column] = CUtil.StringToInt(app.CalculaExpressaoNum(expressions[column], null));
          }

          columnPrefix[column] = app.CalculaExpressaoStr(leftExpressions[column], vars);
          decimalSeparators[column] = app.CalculaExpressaoStr(rightExpressions[column], vars);

          if (decimalSeparators[column].equals("")) {
            decimalSeparators[column] = ".";
          }

          if (columnPrefix[column].equals(decimalSeparators[column])) {
            columnPrefix[column] = "";
          }
        }

        cellTemplates[column] = app.CalculaExpressaoStr(footerExpressions[column], vars);
      }

      queryText = sql;

      // paged queries read pageSizeText rows at a time
      if (queryDef.paged) {
        queryOffset = 0;
        if (!CUtil.Left(queryText, 6).equalsIgnoreCase("pragma")) {
          limitQuery = queryText + " LIMIT " + pageSizeText + " OFFSET " + CUtil.IntToString(queryOffset);
        } else {
          limitQuery = queryText;
        }
      }

      // On failure the query is closed and its error text is returned; the buffers are left
      // unallocated.
      if (!queryDef.execute(queryDef.paged ? limitQuery : queryText)) {
        String message = "Error executing query!\r\n" + queryDef.errorText;
        queryDef.close();
        busy = false;
        return message;
      }

      // Must come after the query runs, since the buffer size depends on its row count.
      allocateBuffers();

      // mode 1 fills the rows in a background thread
      if (mode == 1) {
        // loading is set and cancelLoad cleared before the thread starts, so a reload right after
        // the return finds the fill running and cancels it.
        cancelLoad = false;
        // The thread clears loading only after fillRows returns, and getLoadedRowCount, findRow
        // and similar accessors wait on it.
        loading = true;
        new Thread(new Runnable() {
          @Override
          public void run() {
            fillRows(mode);
            loading = false;
          }
        }).start();
      } else if (!fillRows(mode)) {
        busy = false;
        return "Error adding records to table control!";
      }

      busy = false;
      return "";
    }

    busy = false;
    return "";
  }

  /**
   * Empties every valid bound variable; the flag before the prefix is true for every column type
   * except numeric.
   */
  void clearVariables() {
    for (int column = 0; column < columnCount; column++) {
      if (columnIdA[column] >= 0 && columnIdA[column] < 1000) {
        CDadosCarregados.setVariable(null, null, columnIdA[column], "", true, columnTypes[column] != 2, app.subProjectPrefix);
      }

      if (columnIdB[column] >= 0 && columnIdB[column] < 100) {
        CDadosCarregados.setVariable(app, null, columnIdB[column], "", true, columnTypes[column] != 2, app.subProjectPrefix);
      }
    }
  }

  /**
   * Returns "" when the clauses are ready or no query is needed, otherwise an error text with
   * queryDef set to null.
   */
  String buildQuery() {
    // A change of CDadosCarregados.dataVersion forces a rebuild, for example after the
    // configuration data is reloaded.
    if (queryBuilt && !queryVersion.equals(CDadosCarregados.dataVersion)) {
      queryBuilt = false;
    }

    if (columnCount != 0 && !queryBuilt) {
      // Source mode 1 never builds a query, so queryDef keeps its old value.
      if (sourceMode == 1) {
        return "";
      }

      // The previous connection is closed before a new definition replaces it.
      if (queryDef != null) {
        queryDef.close();
      }

      queryDef = new QueryDefinition();
      whereClause = "";
      fromClause = "";
      selectClause = "";

      DbCursor cursor = new DbCursor(CDadosCarregados.configDb);
      boolean connected;

      if (sourceMode == 2) {
        // In source mode 2 the connection is chosen from the table of the first column row
        // returned; in the other modes tableAlias and tableName are used.
        if (!cursor.execute("Select PTDIDP From " + app.subProjectPrefix + "MFPTD Where PTDIDC = " + CUtil.IntToString(controlId) + " And PTDPAR = 0")) {
          String error = "Error reading the columns from the ListView!\r\n" + cursor.errorMessage;
          cursor.close();
          queryDef = null;
          return error;
        }

        cursor.moveFirst();

        // No column rows means there is no table to connect to.
        if (cursor.isEof()) {
          queryDef = null;
          cursor.close();
          return "Error reading the columns from the ListView!\r\nNo table to use was found!";
        }

        connected = queryDef.connect(app.subProjectPrefix, "", cursor.getString(0), true);
      } else {
        connected = queryDef.connect(tableAlias, tableName, "", true);
      }

      // Any connection failure discards queryDef so loadData stops after the error.
      if (!connected) {
        String error = queryDef.errorText;
        queryDef = null;
        cursor.close();
        return error;
      }

      // Only source mode 2 builds clauses; sourceMode 3 supplies the full statement in
      // sourceClause.
      if (sourceMode == 2) {
        // fields of the select
        if (!cursor.execute("Select PTDIDP, PTDSCI, PTDORD From " + app.subProjectPrefix + "MFPTD Where PTDIDC = " + CUtil.IntToString(controlId)
            + " And PTDPAR = 0 Order By PTDORD Asc")) {
          String error = "Error reading the columns from the ListView!\r\n" + cursor.errorMessage;
          cursor.close();
          queryDef.close();
          queryDef = null;
          return error;
        }

        cursor.moveFirst();

        int fieldCount = 0;
        while (!cursor.isEof()) {
          if (fieldCount != 0) {
            selectClause = selectClause + ", ";
          }

          // A column without a field still selects the literal '' so the result fields stay
          // aligned with cellData, because fillRows reads field i into column i in this mode. With
          // quoted identifiers a column reads as prefix "T"."F", otherwise as prefix T.F.
          if (cursor.getString(1).equals("")) {
            selectClause = selectClause + "''";
          } else if (queryDef.quoteIdentifiers) {
            selectClause = selectClause + queryDef.tablePrefix + "\"" + cursor.getString(0) + "\".\"" + cursor.getString(1) + "\"";
          } else {
            selectClause = selectClause + queryDef.tablePrefix + cursor.getString(0) + "." + cursor.getString(1);
          }

          fieldCount++;
          cursor.moveNext();
        }

        // tables of the from clause
        if (!cursor.execute("Select PTDIDP From " + app.subProjectPrefix + "MFPTD Where PTDIDC = " + CUtil.IntToString(controlId)
            + " And PTDIDP<>'' Group By PTDIDP")) {
          String error = "Error reading the columns from the ListView!\r\n" + cursor.errorMessage;
          cursor.close();
          queryDef.close();
          queryDef = null;
          return error;
        }

        // Each table with a non-empty PTDIDP appears once, because of the Group By, and with
        // (nolock) appended when the definition asks for it.
        cursor.moveFirst();

        int tableCount = 0;
        while (!cursor.isEof()) {
          if (tableCount != 0) {
            fromClause = fromClause + ", ";
          }

          if (queryDef.quoteIdentifiers) {
            if (queryDef.useNoLock) {
              fromClause = fromClause + queryDef.tablePrefix + "\"" + cursor.getString(0) + "\"(nolock)";
            } else {
              fromClause = fromClause + queryDef.tablePrefix + "\"" + cursor.getString(0) + "\"";
            }
          } else if (queryDef.useNoLock) {
            fromClause = fromClause + queryDef.tablePrefix + cursor.getString(0) + "(nolock)";
          } else {
            fromClause = fromClause + queryDef.tablePrefix + cursor.getString(0);
          }

          tableCount++;
          cursor.moveNext();
        }

        // joins: the fields of the same PTDPAR are equal to each other
        if (!cursor.execute("Select PTDIDP, PTDSCI, PTDPAR, PTDORD From " + app.subProjectPrefix + "MFPTD Where PTDIDC = " + CUtil.IntToString(controlId)
            + " And PTDPAR > 0 Order By PTDPAR, PTDORD")) {
          String error = "Error reading the columns from the ListView!\r\n" + cursor.errorMessage;
          cursor.close();
          queryDef.close();
          queryDef = null;
          return error;
        }

        cursor.moveFirst();

        // Join rows of the same PTDPAR group are chained, each one equal to the previous one. For
        // example, group 1 rows T1.A, T2.B and T3.C give "T2.B = T1.A And T3.C = T2.B". The first
        // row of each group only sets previousField, because every PTDPAR here is above 0 and
        // differs from the preceding group.
        String previousField = "";
        int previousGroup = 0;
        int joinCount = 0;
        while (!cursor.isEof()) {
          if (previousGroup == CUtil.StringToInt(cursor.getString(2))) {
            if (joinCount != 0) {
              whereClause = whereClause + " And ";
            }

            if (queryDef.quoteIdentifiers) {
              whereClause = whereClause + queryDef.tablePrefix + "\"" + cursor.getString(0) + "\".\"" + cursor.getString(1) + "\" = " + previousField;
            } else {
              whereClause = whereClause + queryDef.tablePrefix + cursor.getString(0) + "." + cursor.getString(1) + " = " + previousField;
            }

            joinCount++;
          }

          previousGroup = CUtil.StringToInt(cursor.getString(2));
          previousField = queryDef.quoteIdentifiers ? queryDef.tablePrefix + "\"" + cursor.getString(0) + "\".\"" + cursor.getString(1) + "\""
              : queryDef.tablePrefix + cursor.getString(0) + "." + cursor.getString(1);
          cursor.moveNext();
        }
      }

      // The version is recorded so a later data version change rebuilds the clauses.
      queryBuilt = true;
      queryVersion = CDadosCarregados.dataVersion;
      cursor.close();
    }

    return "";
  }

  /**
   * Blocks the calling thread in 100 ms steps until the background fill ends.
   */
  void waitForLoad() {
    while (loading) {
      CUtil.Sleep(100);
    }
  }

  void allocateBuffers() {
    // Room for every row of the first result, plus 2 slots for the blank and totals rows, plus 100
    // spare rows for insertRow. For example, 500 rows give 602. A paged query reports only its
    // first page, so fillRows grows the buffers as later pages arrive.
    bufferSize = queryDef.getRowCount() + 2 + 100;

    for (int column = 0; column < columnCount; column++) {
      cellData[column] = new String[bufferSize];
    }

    // The adapter is attached on the UI thread; it sees new rows only as notifyRowsAdded advances
    // uiRowCounter.
    CUtil.RunOnUiThread(true, app.uiHandler, new UiTask() {
      @Override
      public void run() {
        TableListAdapter adapter = new TableListAdapter(ListTableControl.this);
        lvw.setAdapter(adapter);
      }
    });
  }

  /**
   * Walks the result page by page, writing each field into cellData and updating the aggregates.
   * It returns false only when growing the buffers or reading a following page fails.
   */
  boolean fillRows(int mode) {
    int count = queryDef.getRowCount();
    int row = 0;
    int pending = 0;

    // Ends when a page is not full, when the result is empty, or when cancelLoad is set.
    while (count > 0 && !cancelLoad) {
      queryDef.moveFirst();

      while (!queryDef.isEof() && !cancelLoad) {
        // Growing leaves 2 free slots for the footer rows. Pending rows are published first
        // because growBuffers copies only the first rowCounter rows.
        if (row + 2 >= bufferSize) {
          notifyRowsAdded(pending);
          String error = growBuffers(true);
          if (!error.equals("")) {
            CUtil.showMessage("Error", "Error filling a ListView!\r\n" + error, app, app.uiHandler);
            return false;
          }
          pending = 0;
        }

        for (int column = 0; column < columnCount; column++) {
          // In sourceMode 3 the field comes from the PTDIND mapping; otherwise field i feeds
          // column i, matching the select order built in buildQuery.
          int field = sourceMode == 3 ? columnIndexes[column] : column;
          cellData[column][row] = queryDef.getString(field);

          // 5: minimum, 6: maximum, other aggregates sum the values
          if (aggregateTypes[column] == 5) {
            double value = CUtil.StringToDouble(cellData[column][row]);
            // Minimum and maximum take the first row's value as their start, so a negative minimum
            // is not compared with the initial 0.
            if (row == 0 || value < aggregateValues[column]) {
              aggregateValues[column] = value;
            }
          } else if (aggregateTypes[column] == 6) {
            double value = CUtil.StringToDouble(cellData[column][row]);
            if (row == 0 || value > aggregateValues[column]) {
              aggregateValues[column] = value;
            }
          } else if (aggregateTypes[column] > 1) {
            // Averages (3) and counts (4) also sum here: the sum is divided afterwards for
            // averages, and counts are overwritten with the row count.
            aggregateValues[column] += CUtil.StringToDouble(cellData[column][row]);
          }

          // Counts one pending row per record, once per record rather than per field.
          if (column == 0) {
            pending++;
          }
        }

        // A cancel during the record stops before row is advanced, so the partly written record is
        // not counted.
        if (cancelLoad) {
          break;
        }

        row++;

        // Outside mode 3, every 50 rows are published to the list so it fills while loading.
        if (row % 50 == 0 && mode != 3) {
          notifyRowsAdded(pending);
          pending = 0;
        }

        queryDef.moveNext();
      }

      if (cancelLoad) {
        break;
      }

      // read the next page of a paged query; a pragma is run whole, so it has no next page
      if (queryDef.paged && count >= 200 && !CUtil.Left(queryText, 6).equalsIgnoreCase("pragma")) {
        // The next page is requested only when the last one had at least 200 rows. For example,
        // 450 rows are read as 200, 200 and 50, and the 50-row page ends the loop. The row index
        // continues across pages.
        queryOffset += 200;
        if (!CUtil.Left(queryText, 6).equalsIgnoreCase("pragma")) {
          limitQuery = queryText + " LIMIT " + pageSizeText + " OFFSET " + CUtil.LongToString(queryOffset);
        } else {
          limitQuery = queryText;
        }

        // A failed page read shows a message and stops the fill without closing queryDef.
        if (!queryDef.execute(limitQuery)) {
          CUtil.showMessage("Error", "Error filling a ListView!", app, app.uiHandler);
          return false;
        }

        count = queryDef.getRowCount();
        continue;
      }

      count = 0;
    }

    // In mode 3 every row is still pending here and is published together with the footer at the
    // end.
    if (mode != 3) {
      notifyRowsAdded(pending);
      pending = 0;
    }

    // Closed before the footer is written; a cancelled fill also reaches this point and publishes
    // what it read.
    queryDef.close();

    // an empty row followed by the row with the aggregates
    if (hasFooter) {
      for (int column = 0; column < columnCount; column++) {
        // rowCounter.get() plus pending equals row in every mode at this point, so the blank row
        // goes right after the data; footerRow records that index.
        cellData[column][rowCounter.get() + pending] = "";
      }

      footerRow = row;
      pending++;
      int aggregateIndex = row + 1;

      for (int column = 0; column < columnCount; column++) {
        cellData[column][rowCounter.get() + pending] = "";

        if (aggregateTypes[column] > 1) {
          // 3: average, 4: count
          if (aggregateTypes[column] == 3) {
            // An average divides the sum by the number of data rows, for example 90 over 3 rows
            // gives 30; with no rows the value stays 0.
            if (row > 0) {
              aggregateValues[column] = aggregateValues[column] / row;
            }
          } else if (aggregateTypes[column] == 4) {
            aggregateValues[column] = row;
          }

          // Type 7 shows its label text instead of a number; the other aggregate values are
          // written with CUtil.FormatDouble and decorated later by formatCell.
          if (aggregateTypes[column] == 7) {
            cellData[column][rowCounter.get() + pending] = aggregateLabels[column];
          } else {
            cellData[column][rowCounter.get() + pending] = CUtil.FormatDouble(aggregateValues[column], 12, 9, false);
          }
        }
      }

      pending++;
      aggregateRow = aggregateIndex;
    }

    // Publishes the remaining rows, including the two footer rows when present.
    notifyRowsAdded(pending);
    return true;
  }

  /**
   * rowCounter is advanced at once on the calling thread so accessors see the rows; uiRowCounter
   * and the redraw follow on the UI thread.
   */
  void notifyRowsAdded(final int count) {
    rowCounter.addAndGet(count);

    CUtil.RunOnUiThread(false, app.uiHandler, new UiTask() {
      @Override
      public void run() {
        uiRowCounter.addAndGet(count);
        TableListAdapter adapter = (TableListAdapter) lvw.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    });
  }

  /**
   * Returns "" or the text of the exception or error, such as running out of memory. The old
   * arrays stay in place when it fails.
   */
  String growBuffers(boolean useCounter) {
    try {
      String[][] newData = new String[columnCount][];

      // The color tables are copied only when setCellColors has allocated them; it allocates every
      // column together, so testing column 0 is enough.
      boolean copyColors = hasAggregates && cellColorSet != null && cellColorSet[0] != null;
      int[][] newColors = null;
      boolean[][] newColorSet = null;
      if (copyColors) {
        newColors = new int[columnCount][];
        newColorSet = new boolean[columnCount][];
      }

      boolean copyTextColors = hasAggregates && cellTextSet != null && cellTextSet[0] != null;
      int[][] newTextColors = null;
      boolean[][] newTextSet = null;
      if (copyTextColors) {
        newTextColors = new int[columnCount][];
        newTextSet = new boolean[columnCount][];
      }

      for (int column = 0; column < columnCount; column++) {
        // New capacity is twice the old plus 1000, so 602 becomes 2204.
        newData[column] = new String[bufferSize * 2 + 1000];
        if (copyColors) {
          newColors[column] = new int[bufferSize * 2 + 1000];
          newColorSet[column] = new boolean[bufferSize * 2 + 1000];
        }
        if (copyTextColors) {
          newTextColors[column] = new int[bufferSize * 2 + 1000];
          newTextSet[column] = new boolean[bufferSize * 2 + 1000];
        }
      }

      // while filling, the counter is read directly as the load is still running
      int rows = useCounter ? rowCounter.get() : getLoadedRowCount();
      // While filling, rowCounter is read directly because getLoadedRowCount would wait for
      // loading to clear, which the filling thread itself keeps set.
      for (int row = 0; row < rows; row++) {
        for (int column = 0; column < columnCount; column++) {
          newData[column][row] = cellData[column][row];
          if (copyColors) {
            newColors[column][row] = cellColors[column][row];
            newColorSet[column][row] = cellColorSet[column][row];
          }
          if (copyTextColors) {
            newTextColors[column][row] = cellTextColors[column][row];
            newTextSet[column][row] = cellTextSet[column][row];
          }
        }
      }

      cellData = newData;
      if (copyColors) {
        cellColors = newColors;
        cellColorSet = newColorSet;
      }
      if (copyTextColors) {
        cellTextColors = newTextColors;
        cellTextSet = newTextSet;
      }

      // Updated only after the new arrays are in place.
      bufferSize = bufferSize * 2 + 1000;
      return "";
    } catch (Exception e) {
      return e.toString();
    } catch (Error e) {
      return e.toString();
    }
  }

  /**
   * Moves rows fromRow through the last row down by one, working from the end so no row is
   * overwritten before it is copied. It writes index rowCount, so callers must make sure the
   * capacity exceeds the row count first.
   */
  void shiftRowsDown(int fromRow) {
    for (int row = getLoadedRowCount(); row > fromRow; row--) {
      for (int column = 0; column < columnCount; column++) {
        int previous = row - 1;
        cellData[column][row] = cellData[column][previous];

        if (hasAggregates) {
          if (cellColors != null) {
            if (cellColorSet[column] != null) {
              cellColors[column][row] = cellColors[column][previous];
              cellColorSet[column][row] = cellColorSet[column][previous];
            }
          }
        }

        if (hasAggregates) {
          if (cellTextColors != null) {
            if (cellTextSet[column] != null) {
              cellTextColors[column][row] = cellTextColors[column][previous];
              cellTextSet[column][row] = cellTextSet[column][previous];
            }
          }
        }
      }
    }
  }

  @Override
  public int getItemCount() {
    return getLoadedRowCount();
  }

  /**
   * Waits for the background fill to finish and returns the stored row count; on the filling
   * thread itself it would wait forever.
   */
  int getLoadedRowCount() {
    while (loading) {
      CUtil.Sleep(250);
    }
    return rowCounter.get();
  }

  /**
   * Waits until 10 rows beyond the requested one are stored or the load ends. For example, row 40
   * waits until more than 50 rows exist.
   */
  public void waitForRow(int row) {
    int target = row + 10;
    if (target >= rowCounter.get()) {
      while (loading && target >= rowCounter.get()) {
        CUtil.Sleep(250);
      }
    }
  }

  /**
   * A row inside the current range inserts a blank row there; any other value, such as -1, appends
   * one at the end. insertedRow receives the index actually used, so inserting at -1 into 5 rows
   * gives 5.
   */
  String insertRow(int row, boolean updateSelection, IntHolder insertedRow) {
    final int count = getLoadedRowCount();

    if (row >= 0 && row < count) {
      // Growing happens before the shift, since shiftRowsDown writes one slot past the last row.
      if (count >= bufferSize) {
        String error = growBuffers(false);
        if (!error.equals("")) {
          return error;
        }
      }

      shiftRowsDown(row);
      // The counter is raised before the cells are blanked, because setCellText rejects rows at or
      // beyond rowCounter.
      rowCounter.incrementAndGet();

      for (int column = 0; column < columnCount; column++) {
        // refresh is false here; the UI is updated once below for the whole row.
        setCellText(row, column, "", false, updateSelection);

        if (hasAggregates) {
          if (cellColorSet != null && cellColorSet[column] != null) {
            cellColorSet[column][row] = false;
          }
        }

        if (hasAggregates) {
          if (cellTextSet != null && cellTextSet[column] != null) {
            cellTextSet[column][row] = false;
          }
        }
      }
    } else {
      if (count >= bufferSize) {
        String error = growBuffers(false);
        if (!error.equals("")) {
          return error;
        }
      }

      rowCounter.incrementAndGet();

      for (int column = 0; column < columnCount; column++) {
        setCellText(count, column, "", false, updateSelection);

        if (hasAggregates) {
          if (cellColorSet != null && cellColorSet[column] != null) {
            cellColorSet[column][count] = false;
          }
        }

        if (hasAggregates) {
          if (cellTextSet != null && cellTextSet[column] != null) {
            cellTextSet[column][count] = false;
          }
        }
      }

      row = count;
    }

    CUtil.RunOnUiThread(true, app.uiHandler, new UiTask() {
      @Override
      public void run() {
        uiRowCounter.incrementAndGet();
        // loadData and deleteRow(-1) remove the adapter, so the first row added to an empty list
        // attaches a new one.
        if (count == 0) {
          TableListAdapter adapter = new TableListAdapter(ListTableControl.this);
          lvw.setAdapter(adapter);
        }
      }
    });

    insertedRow.value = row;
    return "";
  }

  /**
   * Removes one row by moving the following rows up, or every row when row is -1.
   */
  void deleteRow(int row) {
    // -1 removes all the rows
    if (row == -1) {
      // Clearing all rows stops a running fill first, then resets the counters and adapter like
      // loadData; the buffers themselves are kept.
      if (loading) {
        cancelLoad = true;
      }
      while (loading) {
        CUtil.Sleep(100);
      }
      cancelLoad = false;

      rowCounter.set(0);
      CUtil.RunOnUiThread(true, app.uiHandler, new UiTask() {
        @Override
        public void run() {
          uiRowCounter.set(0);
          lvw.setAdapter(null);
        }
      });

      lastRowB = -1;
      lastRowA = -1;
      selectedRow = -1;
      return;
    }

    int count = getLoadedRowCount();
    int last = count - 1;

    // Each following row moves up by one; the last slot is then blanked and its colors are unset.
    for (; row < last; row++) {
      for (int column = 0; column < columnCount; column++) {
        int next = row + 1;
        cellData[column][row] = cellData[column][next];

        if (hasAggregates) {
          if (cellColors != null) {
            if (cellColorSet[column] != null) {
              cellColors[column][row] = cellColors[column][next];
              cellColorSet[column][row] = cellColorSet[column][next];
            }
          }
        }

        if (hasAggregates) {
          if (cellTextColors != null) {
            if (cellTextSet[column] != null) {
              cellTextColors[column][row] = cellTextColors[column][next];
              cellTextSet[column][row] = cellTextSet[column][next];
            }
          }
        }
      }
    }

    for (int column = 0; column < columnCount; column++) {
      cellData[column][last] = "";

      if (hasAggregates) {
        if (cellColors != null && cellColorSet[column] != null) {
          cellColors[column][last] = Color.rgb(0, 0, 0);
          cellColorSet[column][last] = false;
        }
      }

      if (hasAggregates) {
        if (cellTextColors != null && cellTextSet[column] != null) {
          cellTextColors[column][last] = Color.rgb(0, 0, 0);
          cellTextSet[column][last] = false;
        }
      }
    }

    rowCounter.decrementAndGet();

    CUtil.RunOnUiThread(true, app.uiHandler, new UiTask() {
      @Override
      public void run() {
        uiRowCounter.decrementAndGet();
        TableListAdapter adapter = (TableListAdapter) lvw.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        // Reapplies the same selected index without firing X6: the bound variables now show the
        // row that moved into that position. If the deleted row was the last one, the index is out
        // of range and the selection is cleared.
        setSelectedRow(getSelectedRow(), true, false);
      }
    });
  }

  /**
   * Returns false for a row that does not exist or a column out of range. refresh redraws the
   * list, and updateSelection refreshes the bound variables of the selected row.
   */
  boolean setCellText(int row, int column, String text, boolean refresh, boolean updateSelection) {
    int target = row + 10;
    if (target > rowCounter.get()) {
      while (loading && target > rowCounter.get()) {
        CUtil.Sleep(250);
      }
    }

    // The second test waits for the whole load, so a row beyond the rows read so far is rejected
    // only once loading has finished.
    if (row >= rowCounter.get() && row >= getLoadedRowCount()) {
      return false;
    }

    if (column < 0) {
      return false;
    }

    if (column >= columnCount) {
      return false;
    }

    cellData[column][row] = text;

    if (refresh) {
      CUtil.RunOnUiThread(true, app.uiHandler, new UiTask() {
        @Override
        public void run() {
          TableListAdapter adapter = (TableListAdapter) lvw.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      });
    }

    if (updateSelection) {
      CUtil.RunOnUiThread(true, app.uiHandler, new UiTask() {
        @Override
        public void run() {
          // Reapplies the selection without scrolling or firing X6, so the variables pick up the
          // new cell text.
          setSelectedRow(getSelectedRow(), false, false);
        }
      });
    }

    return true;
  }

  /**
   * Waits like waitForRow, then returns "" for rows not yet stored or for null cells; date, time
   * and date-time cells are formatted with the suffixes pattern. The column is not range-checked.
   */
  String getCellText(int row, int column) {
    int target = row + 10;
    if (target > rowCounter.get()) {
      while (loading && target > rowCounter.get()) {
        CUtil.Sleep(250);
      }
    }

    if (row < rowCounter.get()) {
      String text = cellData[column][row];
      if (text == null) {
        return "";
      }

      if (columnTypes[column] == 3) {
        if (!suffixes[column].equals("")) {
          text = CUtil.FormatDate(text, suffixes[column]);
        }
      } else if (columnTypes[column] == 4) {
        if (!suffixes[column].equals("")) {
          text = CUtil.FormatTime(text, suffixes[column]);
        }
      } else if (columnTypes[column] == 8 && !suffixes[column].equals("")) {
        text = CUtil.FormatDateTime(text, suffixes[column]);
      }

      return text;
    }

    return "";
  }

  /**
   * Converts the search value with the parse helper of the column type so it matches the stored
   * text, then compares the column's cells from startRow on; it returns -1 when nothing matches.
   */
  int findRow(int startRow, int column, boolean caseSensitive, String value) {
    while (loading) {
      CUtil.Sleep(250);
    }

    if (column >= columnCount) {
      return -1;
    }

    if (columnTypes[column] == 3) {
      if (!suffixes[column].equals("")) {
        value = CUtil.ParseDate(value, suffixes[column]);
      }
    } else if (columnTypes[column] == 4) {
      if (!suffixes[column].equals("")) {
        value = CUtil.ParseTime(value, suffixes[column]);
      }
    } else if (columnTypes[column] == 8 && !suffixes[column].equals("")) {
      value = CUtil.ParseDateTime(value, suffixes[column]);
    }

    for (; startRow < rowCounter.get(); startRow++) {
      String text = cellData[column][startRow];
      if (caseSensitive) {
        if (text.equals(value)) {
          return startRow;
        }
      } else if (text.equalsIgnoreCase(value)) {
        return startRow;
      }
    }

    return -1;
  }

  /**
   * Compares cells as numbers, so "2.50" matches 2.5; it returns -1 when nothing matches.
   */
  int findRowByNumber(int startRow, int column, double value) {
    while (loading) {
      CUtil.Sleep(250);
    }

    if (column >= columnCount) {
      return -1;
    }

    for (; startRow < rowCounter.get(); startRow++) {
      if (CUtil.StringToDouble(cellData[column][startRow]) == value) {
        return startRow;
      }
    }

    return -1;
  }

  /**
   * Returns true in every case. A row at or beyond the stored rows clears the selection to -1, the
   * same as passing -1.
   */
  boolean setSelectedRow(int row, boolean scroll, boolean fireEvent) {
    if (scroll) {
      lvw.setSelection(row);
    }

    int previousRow = selectedRow;
    selectedRow = row;

    if (scroll) {
      TableListAdapter adapter = (TableListAdapter) lvw.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }

    if (row == -1) {
      clearVariables();
    } else if (row >= rowCounter.get()) {
      selectedRow = -1;
      clearVariables();
    } else {
      updateVariables(row);
      if (scroll) {
        lvw.setSelection(row);
      }
    }

    // X6 fires only on request and only when the resulting selection differs from the previous
    // one.
    if (fireEvent && previousRow != selectedRow && X6Flag) {
      new ActionRunner(new Handler(), app).runEvent(app.pageId, controlId, "X6");
    }

    return true;
  }

  // a negative row or column applies the colors to all rows or columns
  boolean setCellColors(int row, int column, boolean setBackColor, int backColor, boolean setTextColor, int textColor, boolean refresh) {
    // A negative row or column covers all rows or all columns. Returns false when aggregates are
    // disabled or the row or column is out of range.
    if (!hasAggregates) {
      return false;
    }

    int count = getLoadedRowCount();
    if (row >= count) {
      return false;
    }

    if (column >= columnCount) {
      return false;
    }

    int lastRow;
    if (row < 0) {
      lastRow = count - 1;
      row = 0;
    } else {
      lastRow = row;
    }

    int lastColumn;
    if (column < 0) {
      lastColumn = columnCount - 1;
      column = 0;
    } else {
      lastColumn = column;
    }

    if (setBackColor) {
      // The first color set allocates tables for every column, sized to the current buffer
      // capacity, with the flags of the existing rows cleared. For example, 602 slots per column
      // after a 500-row load.
      if (cellColorSet[column] == null) {
        for (int c = 0; c < columnCount; c++) {
          cellColors[c] = new int[bufferSize];
          cellColorSet[c] = new boolean[bufferSize];
          for (int r = 0; r < count; r++) {
            cellColorSet[c][r] = false;
          }
        }
      }

      for (int c = column; c <= lastColumn; c++) {
        for (int r = row; r <= lastRow; r++) {
          cellColors[c][r] = backColor;
          cellColorSet[c][r] = true;
        }
      }
    }

    if (setTextColor) {
      if (cellTextSet[column] == null) {
        for (int c = 0; c < columnCount; c++) {
          cellTextColors[c] = new int[bufferSize];
          cellTextSet[c] = new boolean[bufferSize];
          for (int r = 0; r < count; r++) {
            cellTextSet[c][r] = false;
          }
        }
      }

      // This loop advances column itself; it runs after the back-color loop, which uses its own
      // counter.
      for (; column <= lastColumn; column++) {
        for (int r = row; r <= lastRow; r++) {
          cellTextColors[column][r] = textColor;
          cellTextSet[column][r] = true;
        }
      }
    }

    if (refresh) {
      CUtil.RunOnUiThread(true, app.uiHandler, new UiTask() {
        @Override
        public void run() {
          TableListAdapter adapter = (TableListAdapter) lvw.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      });
    }

    return true;
  }

  /**
   * Returns false for out-of-range cells. Cells without an explicit color get the alternating
   * defaults, for example oddRowColor for row 3, and the text color from the textColor spec.
   */
  boolean getCellColors(int row, int column, IntHolder backColor, IntHolder textColor) {
    if (!hasAggregates) {
      return false;
    }

    if (row >= getLoadedRowCount()) {
      return false;
    }

    if (column >= columnCount) {
      return false;
    }

    if (row < 0) {
      return false;
    }

    if (column < 0) {
      return false;
    }

    if (backColor != null) {
      if (cellColorSet[column] == null) {
        backColor.value = row % 2 != 0 ? oddRowColor : evenRowColor;
      } else if (cellColorSet[column][row]) {
        backColor.value = cellColors[column][row];
      } else {
        backColor.value = row % 2 != 0 ? oddRowColor : evenRowColor;
      }
    }

    if (textColor != null) {
      if (cellTextSet[column] == null) {
        textColor.value = CUtil.StringToColor(this.textColor);
      } else if (cellTextSet[column][row]) {
        textColor.value = cellTextColors[column][row];
      } else {
        textColor.value = CUtil.StringToColor(this.textColor);
      }
    }

    return true;
  }

  /**
   * Applies the column's display format to one stored cell value.
   */
  String formatCell(int row, int column, String text) {
    // The blank footer row is shown unformatted, and so are the totals row's cells for columns
    // without a numeric aggregate.
    if (row == footerRow) {
      return text;
    }

    if (row == aggregateRow) {
      if (aggregateTypes[column] <= 1 || aggregateTypes[column] == 7) {
        return text;
      }
    }

    // A text column keeps only its first maskLength characters, so a mask of 3 turns "ABCDE" into
    // "ABC".
    if (columnTypes[column] == 1) {
      if (maskLengths[column] >= 0) {
        text = CUtil.Left(text, maskLengths[column]);
      }
    } else if (columnTypes[column] == 2) {
      if (decimalPlaces[column] >= 0) {
        text = CUtil.FormatDouble(CUtil.StringToDouble(text), 12, decimalPlaces[column], boldFlags[column]);
      }

      // 2: show the plus sign, 3: hide the minus sign
      double value = CUtil.StringToDouble(text);
      // Sign mode 2 adds "+" to positive values, and mode 3 removes the first character, the minus
      // sign, of negative values, so "-5.00" becomes "5.00".
      if (columnFormat[column] == 2) {
        if (value > 0.0) {
          text = "+" + text;
        }
      } else if (columnFormat[column] == 3 && value < 0.0) {
        text = CUtil.midString(text, 1);
      }

      // With a thousands separator, the sign and decimals are split off, the integer part is
      // grouped by threes from the right, and the parts are rejoined with the decimal separator.
      // For example, "-1234567.50" with "." as the thousands separator and "," as the decimal
      // separator becomes "-1.234.567,50".
      if (!columnPrefix[column].equals("")) {
        String sign;
        if (!text.startsWith("-") && !text.startsWith("+")) {
          sign = "";
        } else {
          sign = CUtil.Left(text, 1);
          text = CUtil.midString(text, 1);
        }

        String decimals;
        if (text.indexOf('.') < 0) {
          decimals = "";
        } else {
          String integerPart = CUtil.getToken(text, 0, '.');
          decimals = CUtil.getToken(text, 1, '.');
          text = integerPart;
        }

        // group the digits by three
        String grouped = "";
        for (; !text.equals(""); text = CUtil.Left(text, text.length() - 3)) {
          if (grouped.equals("")) {
            grouped = CUtil.Right(text, 3);
          } else {
            grouped = CUtil.Right(text, 3) + columnPrefix[column] + grouped;
          }
        }

        text = decimals.equals("") ? sign + grouped : sign + grouped + decimalSeparators[column] + decimals;
      } else {
        // Without grouping only the decimal point is replaced, so "3.14" with "," gives "3,14".
        text = text.replace(".", decimalSeparators[column]);
      }
    } else if (columnTypes[column] == 3) {
      // Date, time and date-time cells are parsed with the suffixes pattern and then formatted
      // with the prefixes pattern, each step only when its pattern is not empty.
      if (!suffixes[column].equals("")) {
        text = CUtil.ParseDate(text, suffixes[column]);
      }
      if (!prefixes[column].equals("")) {
        text = CUtil.FormatDate(text, prefixes[column]);
      }
    } else if (columnTypes[column] == 4) {
      if (!suffixes[column].equals("")) {
        text = CUtil.ParseTime(text, suffixes[column]);
      }
      if (!prefixes[column].equals("")) {
        text = CUtil.FormatTime(text, prefixes[column]);
      }
    } else if (columnTypes[column] == 8) {
      if (!suffixes[column].equals("")) {
        text = CUtil.ParseDateTime(text, suffixes[column]);
      }
      if (!prefixes[column].equals("")) {
        text = CUtil.FormatDateTime(text, prefixes[column]);
      }
    }

    // Every formatted data cell, including numeric totals, gets the column's evaluated suffix text
    // appended.
    return !cellTemplates[column].equals("") ? text + cellTemplates[column] : text;
  }

  /**
   * Writes each column's cell from the given row to its bound variables. A negative row or a null
   * cell writes "". Date, time and date-time cells use the same formatting as getCellText.
   */
  void updateVariables(int row) {
    for (int column = 0; column < columnCount; column++) {
      boolean hasVariable = columnIdA[column] >= 0 && columnIdA[column] < 1000;
      if (columnIdB[column] >= 0 && columnIdB[column] < 100) {
        hasVariable = true;
      }

      if (hasVariable) {
        String text;
        if (row < 0 || (text = cellData[column][row]) == null) {
          text = "";
        }

        if (columnTypes[column] == 3) {
          if (!suffixes[column].equals("")) {
            text = CUtil.FormatDate(text, suffixes[column]);
          }
        } else if (columnTypes[column] == 4) {
          if (!suffixes[column].equals("")) {
            text = CUtil.FormatTime(text, suffixes[column]);
          }
        } else if (columnTypes[column] == 8 && !suffixes[column].equals("")) {
          text = CUtil.FormatDateTime(text, suffixes[column]);
        }

        if (columnIdA[column] >= 0 && columnIdA[column] < 1000) {
          CDadosCarregados.setVariable(null, null, columnIdA[column], text, true, columnTypes[column] != 2, app.subProjectPrefix);
        }

        if (columnIdB[column] >= 0 && columnIdB[column] < 100) {
          CDadosCarregados.setVariable(app, null, columnIdB[column], text, true, columnTypes[column] != 2, app.subProjectPrefix);
        }
      }
    }
  }

  // a negative width sizes the column to its texts; -2 includes the header label
  void setColumnWidth(int column, int width) {
    // Marks the width as set in code, so refreshColumnLayout keeps it instead of recomputing it
    // from the design width.
    columnWidthSpec[column] = -1;

    if (width >= 0) {
      columnWidths[column] = app.scale(width, 1);
    } else {
      // A negative width measures the formatted text of every stored row with the list's font and
      // keeps the widest result.
      TableListAdapter adapter = (TableListAdapter) lvw.getAdapter();
      TextView view = new TextView(app);
      view.setSingleLine(true);
      view.setTypeface(typeface, typefaceFlags);
      view.setTextSize(CDadosCarregados.textSizeUnit, app.scaleFontSize(fontSizes[app.orientation]));

      // Each measured width gets padding of 0.6 times the header height, so 24 pixels with the
      // default 40; a text that fails to measure counts as 0.
      int padding = (int) (rowPixelHeight * 0.6);
      int maxWidth = 0;

      for (int row = 0; row < rowCounter.get(); row++) {
        int textWidth = 0;
        try {
          textWidth = (int) view.getPaint().measureText(formatCell(row, column, cellData[column][row])) + padding;
        } catch (Exception e) {
        }
        maxWidth = Math.max(maxWidth, textWidth);
      }

      // -2 also makes room for the header label.
      if (width == -2) {
        int labelWidth = 0;
        try {
          labelWidth = (int) view.getPaint().measureText(headerLabels[column]) + padding;
        } catch (Exception e) {
        }
        maxWidth = Math.max(maxWidth, labelWidth);
      }

      columnWidths[column] = maxWidth;

      // the last column fills the rest of the control
      if (column == columnCount - 1) {
        // The last column is widened to fill the control when the visible columns are narrower.
        // For example, with a 600-pixel control, 400 pixels used by the others and 120 measured,
        // it becomes 200. This method does not relayout; refreshColumnLayout applies the new
        // width.
        int usedWidth = 0;
        for (int c = 0; c < columnCount - 1; c++) {
          usedWidth += columnWidths[c] * columnVisible[c];
        }

        int controlWidth = container.getLayoutParams().width;
        if (columnWidths[column] * columnVisible[column] + usedWidth < controlWidth) {
          columnWidths[column] = controlWidth - usedWidth;
        }
      }
    }
  }

  /**
   * Stores the flag as 0 or 1 and relays out the columns at once.
   */
  void setColumnVisible(int column, boolean visible) {
    if (visible) {
      columnVisible[column] = 1;
    } else {
      columnVisible[column] = 0;
    }
    refreshColumnLayout();
  }

  /**
   * On the UI thread, recomputes the widths that come from the design, totals the visible widths
   * in columnOrder, moves the header buttons, resizes the list and redraws it.
   */
  void refreshColumnLayout() {
    CUtil.RunOnUiThread(true, app.uiHandler, new UiTask() {
      @Override
      public void run() {
        totalWidth = 0;

        for (int i = 0; i < columnCount; i++) {
          if (columnWidthSpec[i] >= 0) {
            if (app.orientation != 0 && (CDadosCarregados.rotationMode == 1 || CDadosCarregados.rotationMode == 2)) {
              columnWidths[i] = app.scale(app.convertHorizontal(columnWidthSpec[i]), 1);
            } else {
              columnWidths[i] = app.scale(columnWidthSpec[i], 1);
            }
          }
        }

        int x = 0;
        for (int i = 0; i < columnCount; i++) {
          totalWidth += columnWidths[columnOrder[i]] * columnVisible[columnOrder[i]];

          if (showBorders) {
            headerButtons[columnOrder[i]].setLayoutParams(new AbsoluteLayout.LayoutParams(columnWidths[columnOrder[i]]
                * columnVisible[columnOrder[i]], rowPixelHeight, x, 0));
            x += columnWidths[columnOrder[i]] * columnVisible[columnOrder[i]];
          }
        }

        try {
          ((AbsoluteLayout.LayoutParams) lvw.getLayoutParams()).width = totalWidth;
        } catch (Exception e) {
        }

        if (rowCounter.get() > 0 && lvw != null) {
          TableListAdapter adapter = (TableListAdapter) lvw.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }

        updateFullWidthFlag();
      }
    });
  }

  void refreshHeaderLayout() {
    CUtil.RunOnUiThread(true, app.uiHandler, new UiTask() {
      @Override
      public void run() {
        if (showBorders) {
          int x = 0;
          for (int i = 0; i < columnCount; i++) {
            // Each button is one pixel narrower than its column, while x advances by the full
            // width, leaving a one-pixel gap between neighbouring buttons.
            headerButtons[columnOrder[i]].setLayoutParams(new AbsoluteLayout.LayoutParams(Math.max(columnWidths[columnOrder[i]]
                * columnVisible[columnOrder[i]] - 1, 0), rowPixelHeight, x, 0));
            x += columnWidths[columnOrder[i]] * columnVisible[columnOrder[i]];
          }
        }

        if (rowCounter.get() > 0 && lvw != null) {
          TableListAdapter adapter = (TableListAdapter) lvw.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    });
  }

  /**
   * Allows 1% over the control width, so a 500-pixel control still counts as fitting with 505
   * pixels of columns.
   */
  void updateFullWidthFlag() {
    double width = app.scale(layoutBounds[app.orientation].getWidth(), 1);
    fitsWidth = totalWidth <= (int) (width * 1.01);
  }

  /**
   * Redraws the list without touching the selection, the variables or any event.
   */
  public void setHighlightedRow(int row) {
    highlightedRow = row;
    TableListAdapter adapter = (TableListAdapter) lvw.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public View getView() {
    return container;
  }

  /**
   * Resizes the container and content to the current orientation's bounds and relays out the
   * columns. With a header, the list is shorter than the control by the header height.
   */
  @Override
  public void updateLayout() {
    if (container != null) {
      updateStyleFlags();
      int n = app.orientation;
      container.setLayoutParams(new AbsoluteLayout.LayoutParams(app.scale(layoutBounds[n].getWidth(), 1), app.scale(layoutBounds[n].getHeight(), 2),
          app.scale(layoutBounds[n].getX(), 1), app.scale(layoutBounds[n].getY(), 2)));
      contentView.setLayoutParams(new AbsoluteLayout.LayoutParams(app.scale(layoutBounds[n].getWidth(), 1), app.scale(layoutBounds[n].getHeight(), 2), 0, 0));
      refreshColumnLayout();
    }

    updateFullWidthFlag();

    if (lvw != null) {
      if (showBorders) {
        lvw.getLayoutParams().height = app.scale(layoutBounds[app.orientation].getHeight(), 2) - rowPixelHeight;
        ((AbsoluteLayout) lvw.getParent()).getLayoutParams().height = app.scale(layoutBounds[app.orientation].getHeight(), 2);
      } else {
        lvw.getLayoutParams().height = app.scale(layoutBounds[app.orientation].getHeight(), 2);
      }
    }
  }

  @Override
  public void setX(int x) {
    // In orientation 1 with rotation mode 2, the value is converted before it is stored. The
    // bounds keep unscaled design units, and only the view gets the scaled pixel value.
    if (app.orientation == 1 && CDadosCarregados.rotationMode == 2) {
      x = app.convertHorizontal(x);
    }

    layoutBounds[app.orientation].setX(x);

    if (container != null) {
      AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) container.getLayoutParams();
      layoutParams.x = app.scale(x, 1);
      container.setLayoutParams(layoutParams);
    }
  }

  /**
   * Same conversion rule as setX, applied on the vertical axis.
   */
  @Override
  public void setY(int y) {
    if (app.orientation == 1 && CDadosCarregados.rotationMode == 2) {
      y = app.convertVertical(y);
    }

    layoutBounds[app.orientation].setY(y);

    if (container != null) {
      AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) container.getLayoutParams();
      layoutParams.y = app.scale(y, 2);
      container.setLayoutParams(layoutParams);
    }
  }

  /**
   * The content view is resized with the container; the list's own width stays totalWidth.
   */
  @Override
  public void setWidth(int width) {
    if (app.orientation == 1 && CDadosCarregados.rotationMode == 2) {
      width = app.convertHorizontal(width);
    }

    layoutBounds[app.orientation].setWidth(width);

    if (container != null) {
      AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) container.getLayoutParams();
      layoutParams.width = app.scale(width, 1);
      container.setLayoutParams(layoutParams);

      AbsoluteLayout.LayoutParams contentParams = (AbsoluteLayout.LayoutParams) contentView.getLayoutParams();
      contentParams.width = app.scale(width, 1);
      contentView.setLayoutParams(contentParams);
    }
  }

  /**
   * The header layout takes the full height, and the list below it loses the header height.
   */
  @Override
  public void setHeight(int height) {
    if (app.orientation == 1 && CDadosCarregados.rotationMode == 2) {
      height = app.convertVertical(height);
    }

    layoutBounds[app.orientation].setHeight(height);

    if (container != null) {
      AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) container.getLayoutParams();
      layoutParams.height = app.scale(height, 2);
      container.setLayoutParams(layoutParams);

      AbsoluteLayout.LayoutParams contentParams = (AbsoluteLayout.LayoutParams) contentView.getLayoutParams();
      contentParams.height = app.scale(height, 2);
      contentView.setLayoutParams(contentParams);
    }

    if (showBorders) {
      if (headerLayout != null) {
        headerLayout.getLayoutParams().height = app.scale(height, 2);
      }
    }

    if (lvw != null) {
      if (showBorders) {
        lvw.getLayoutParams().height = app.scale(height, 2) - rowPixelHeight;
      } else {
        lvw.getLayoutParams().height = app.scale(height, 2);
      }
    }
  }

  /**
   * The getters return the design units stored for the current orientation, after any rotation
   * conversion made by the setters.
   */
  @Override
  public int getX() {
    return layoutBounds[app.orientation].getX();
  }

  @Override
  public int getY() {
    return layoutBounds[app.orientation].getY();
  }

  @Override
  public int getWidth() {
    return layoutBounds[app.orientation].getWidth();
  }

  @Override
  public int getHeight() {
    return layoutBounds[app.orientation].getHeight();
  }

  @Override
  public void setText(String text) {
    this.text = text;
  }

  @Override
  public String getText() {
    return text;
  }

  @Override
  public void setSelectedValue(String text) {
    selectedValue = text;
  }

  /**
   * Returns the value stored by setSelectedValue; it is not derived from the selected row.
   */
  @Override
  public String getSelectedKey() {
    return selectedValue;
  }

  /**
   * Needs the container created by createView, which calls this before adding the view to its
   * parent.
   */
  public void setViewId(int id) {
    viewId = id;
    container.setId(id);
  }
}
