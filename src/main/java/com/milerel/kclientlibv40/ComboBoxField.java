/*
 * Drives a drop-down form control: it fills the parallel keys and labels arrays from stored
 * answers in the MFPGR table and/or from a table or translated query, shows the labels through a
 * SpinnerTextAdapter, and maps the chosen position back to a key. createView builds or adopts the
 * spinner, applies colors, layout and the saved selection, and installs listeners that run the X2,
 * X3 and X6 events that parseFlags enabled. reset detaches those listeners and saves the selected
 * key for the next createView. Selection state is shared by selectedIndex, noSelection and the
 * spinner position, where position itemCount stands for no selection. Adapter and selection
 * changes go through CUtil.RunOnUiThread.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;

import cds.CDS.ePickingLite.R;

// Combo Box
public class ComboBoxField extends BaseControl
	{

	/**
	 * Number of real entries in keys and labels. It is also the spinner position used to show "no
	 * selection".
	 */
	int itemCount = 0;

	/**
	 * Parallel to labels: labels[i] is what the list shows, and keys[i] is what getSelectedKey
	 * returns and what setSelectedValue matches against.
	 */
	String[] keys = null;
	String[] labels = null;

	/**
	 * 2 reads stored MFPGR answers before the query rows, 3 reads them after. Any other value
	 * reads no stored answers.
	 */
	int sourceType = 0;
	/**
	 * 2 reads labelColumn/keyColumn from the table named by tableAlias, 3 runs the translated
	 * query text. Any other value runs no query.
	 */
	int listType = 0;
	String tableOwner = "";
	String tableName = "";
	String keyColumn = "";
	String labelColumn = "";
	/**
	 * "2.4" selects the translateClause path in loadOptions. Any other value uses
	 * translateExpression.
	 */
	String sqlVersion = "";
	String whereClause = "";
	String orderClause = "";
	String tableAlias = "";
	String query = "";
	/**
	 * When true, getSelectedKey and getSelectedPosition report no selection without asking the
	 * spinner.
	 */
	boolean noSelection = false;
	int selectedIndex = -1; // zero-based index; -1 = None
	/**
	 * These default to true, but parseFlags clears all three and turns on only the ones it names.
	 */
	boolean refreshOnFocus = true;
	boolean refreshOnBlur = true;
	boolean refreshOnChange = true;

	public SpinnerView spinner;
	SpinnerTextAdapter adapter = null;

	StateListDrawable backgroundDrawable = null;
	/**
	 * Lets setDisplayMode see which scheme the cached drawable holds, so it rebuilds only when the
	 * wanted scheme differs.
	 */
	boolean backgroundStale = false; // true while the flat drawable set is in use
	
	Typeface typeface;
	int styleFlags;

/**
 * Each of the two LayoutBounds holds unscaled bounds for one orientation, indexed by
 * app.orientation.
 */
public ComboBoxField()
	{
	spinner = null;
	controlType = 6;
	controlStatus = 0;
	// One set of bounds exists per orientation, indexed by app.orientation.
	layoutBounds = new LayoutBounds[2];
	layoutBounds[0] = new LayoutBounds();
	layoutBounds[1] = new LayoutBounds();
	
	extraText = "";
	}


/**
 * With no newView, creates and adds a new spinner at its scaled bounds. Otherwise it adopts the
 * given view and rewrites its existing layout params. Colors, enabled state, display mode, adapter
 * and selection are applied in both cases.
 */
@Override
public boolean createView(AbsoluteLayout container, int captionId, Context context, View newView)
	{
	if (newView == null)
		{
		spinner = new SpinnerView(app, context);
		spinner.setPadding(5, 0, 33, 0);
		}
	else
		{
		spinner = (SpinnerView) newView;
		}
	spinner.setFocusable(true);
	spinner.setFocusableInTouchMode(true);

	// Kept in a local because setBackgroundColor overwrites the backgroundColor field. The
	// remembered color is restored two steps later.
	String background = backgroundColor;
	setBackgroundColor(initialBackground);

	setTextColor(textColor);

	setBackgroundColor(background);

	setFontSize(fontSize);
	setEnabledState(enabled);
	updateStyleFlags();
	
	// Installs the state background drawable and then re-applies the color tint over it.
	setDisplayMode(displayMode);

	if (adapter != null)
		{
		spinner.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		}

	// Restores the key saved by reset, or the initial value, by searching keys. If nothing
	// matches, the box shows no selection.
	setSelectedValue(selectedValue);

	if (newView == null)
		{
		setViewId(captionId);

		container.addView(getView(), captionId,
				new AbsoluteLayout.LayoutParams(app.scale(layoutBounds[app.orientation].getWidth(), 1),
						app.scale(layoutBounds[app.orientation].getHeight(), 2),
						app.scale(layoutBounds[app.orientation].getLeft(), 1),
						app.scale(layoutBounds[app.orientation].getTop(), 2)));
		}
	else
		{
		AbsoluteLayout.LayoutParams status_lp = (AbsoluteLayout.LayoutParams) spinner.getLayoutParams();

		status_lp.x = app.scale(layoutBounds[app.orientation].getLeft(), 1);
		status_lp.y = app.scale(layoutBounds[app.orientation].getTop(), 2);
		status_lp.width = app.scale(layoutBounds[app.orientation].getWidth(), 1);
		status_lp.height = app.scale(layoutBounds[app.orientation].getHeight(), 2);
		spinner.setLayoutParams(status_lp);
		}

	// On finger release, clicks the spinner only while the app is not busy. Returning false leaves
	// the event for the spinner's own handling. Any exception here is swallowed.
	spinner.setOnTouchListener(new View.OnTouchListener()
	{
	@Override
	public boolean onTouch(View view, MotionEvent event)
		{
		try
			{
			if (!app.busy)
				{
				if (event.getAction() == MotionEvent.ACTION_UP)
					{
					spinner.performClick();
					}
				}
			}
		catch (Exception e)
			{
			}
		return false;
		}
	});

	// Installed only when a focus or blur event is wanted. reset uses the same test when removing
	// it.
	if (refreshOnFocus || refreshOnBlur)
		{
		spinner.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
			{
			if (hasFocus && refreshOnFocus)
				{
				// A Handler created with no arguments binds to the calling thread's Looper, here
				// the thread delivering the focus change.
				ActionRunner actionRunner = new ActionRunner(new Handler(), app);

				actionRunner.runEvent(app.pageId, controlId, "X2");
				}
			if (!hasFocus && refreshOnBlur)
				{
				ActionRunner actionRunner = new ActionRunner(new Handler(), app);

				actionRunner.runEvent(app.pageId, controlId, "X3");
				}
			}
		});
		}

	// Positions below itemCount are real items, and position itemCount is turned into -1. The
	// selection variables are written on every call, but X6 runs only when the index actually
	// changes. Example: itemCount 3, selectedIndex 1, user picks position 3, so selectedIndex
	// becomes -1 and X6 runs once.
	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	{
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
		if (position < itemCount)
			noSelection = false;
		else if (position == itemCount)
			{
			position = -1; // The extra entry after the items stands for "no selection"
			noSelection = true;
			}

		fireSelectionChanged(true);

		if (selectedIndex != position)
			{
			selectedIndex = position;
			if (refreshOnChange)
				{
				ActionRunner actionRunner = new ActionRunner(new Handler(), app);

				actionRunner.runEvent(app.pageId, controlId, "X6");
				}
			}
		}

	// Treated like choosing the empty entry: variables are updated, and X6 runs only if an item
	// was selected before.
	@Override
	public void onNothingSelected(AdapterView<?> parent)
		{
		noSelection = true;
		fireSelectionChanged(true);
		if (selectedIndex != -1)
			{
			selectedIndex = -1;
			if (refreshOnChange)
				{
				ActionRunner actionRunner = new ActionRunner(new Handler(), app);

				actionRunner.runEvent(app.pageId, controlId, "X6");
				}
			}
		}
	});

	return true;
	}

/**
 * The key must be read before spinner is cleared, because getSelectedKey needs the spinner to find
 * the position. Without it, the saved value would be "" or "0".
 */
@Override
public boolean reset()
	{
	selectedValue = getSelectedKey();

	if (spinner != null)
		{
		spinner.setOnTouchListener(null);

		if (refreshOnFocus || refreshOnBlur)
			spinner.setOnFocusChangeListener(null);

		spinner.setOnItemSelectedListener(null);
		}
	spinner = null;
	return true;
	}


/**
 * Only stores the size. Nothing on the spinner changes here.
 */
@Override
public void setFontSize(int value)
	{
	fontSize = value;
	}


/**
 * Splits the text on CDadosCarregados.stxChar and compares tokens case-insensitively. Unknown
 * tokens are ignored. Example: "X2", stx, "X6" turns focus and change refreshes on and leaves blur
 * off.
 */
@Override
public void parseFlags(String logicString)
	{
	refreshOnFocus = false;
	refreshOnBlur = false;
	refreshOnChange = false;

	CMyToken token = new CMyToken(logicString, CDadosCarregados.stxChar);
	while (token.HasTokens())
		{
		String action = token.GetNextToken();

		if (action.equalsIgnoreCase("X2"))
			refreshOnFocus = true;
		else if (action.equalsIgnoreCase("X3"))
			refreshOnBlur = true;
		else if (action.equalsIgnoreCase("X6"))
			refreshOnChange = true;
		}
	}
	

/**
 * The value is stored even without a spinner, so createView can apply it later.
 */
@Override
public void setEnabledState(boolean value)
	{
	if (spinner != null)
		spinner.setEnabled(value);

	enabled = value;
	}
	
	
/**
 * Mode NONE with kVersion41 set uses the flat drawables, and every other case uses the original
 * ones. A StateListDrawable picks the first state that matches, in the order added, so the
 * WILD_CARD normal state must stay last.
 */
@Override
@SuppressWarnings("deprecation")
public void setDisplayMode(DisplayMode mode)
	{
	DisplayMode previousMode = displayMode;
	displayMode = mode;

	if (spinner != null)
		{
		if (displayMode == DisplayMode.NONE && CDadosCarregados.kVersion41)
			{ // Flat drawable set
			// Rebuilds when nothing is cached or the cache holds the original set. Repeated calls
			// in the same mode reuse the drawable.
			if (backgroundDrawable == null || !backgroundStale)
				{
				backgroundDrawable = new StateListDrawable();
	
				Resources resources = spinner.getResources();
				Bitmap bitmap;

				// Each bitmap is wrapped with its own nine-patch chunk so it stretches by its
				// nine-patch regions.
				bitmap = BitmapFactory.decodeResource(resources, R.drawable.my_btn_dropdown_flat_pressed);
				backgroundDrawable.addState(new int[] { android.R.attr.state_pressed },
						new NinePatchDrawable(resources, new NinePatch(bitmap, bitmap.getNinePatchChunk(), null)));

				bitmap = BitmapFactory.decodeResource(resources, R.drawable.my_btn_dropdown_flat_selected);
				backgroundDrawable.addState(new int[] { android.R.attr.state_selected },
						new NinePatchDrawable(resources, new NinePatch(bitmap, bitmap.getNinePatchChunk(), null)));

				bitmap = BitmapFactory.decodeResource(resources, R.drawable.my_btn_dropdown_flat_disabled_focused);
				backgroundDrawable.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_enabled },
						new NinePatchDrawable(resources, new NinePatch(bitmap, bitmap.getNinePatchChunk(), null)));

				bitmap = BitmapFactory.decodeResource(resources, R.drawable.my_btn_dropdown_flat_disabled);
				backgroundDrawable.addState(new int[] { -android.R.attr.state_enabled },
						new NinePatchDrawable(resources, new NinePatch(bitmap, bitmap.getNinePatchChunk(), null)));

				bitmap = BitmapFactory.decodeResource(resources, R.drawable.my_btn_dropdown_flat_normal);
				backgroundDrawable.addState(StateSet.WILD_CARD,
						new NinePatchDrawable(resources, new NinePatch(bitmap, bitmap.getNinePatchChunk(), null)));

				backgroundStale = true;
				}
			}
		else // Original color scheme 
			{
			if (backgroundDrawable == null || backgroundStale)
				{
				backgroundDrawable = new StateListDrawable();

				Resources resources = spinner.getResources();
				Bitmap bitmap;

				bitmap = BitmapFactory.decodeResource(resources, R.drawable.my_btn_dropdown_pressed);
				backgroundDrawable.addState(new int[] { android.R.attr.state_pressed },
						new NinePatchDrawable(resources, new NinePatch(bitmap, bitmap.getNinePatchChunk(), null)));

				bitmap = BitmapFactory.decodeResource(resources, R.drawable.my_btn_dropdown_selected);
				backgroundDrawable.addState(new int[] { android.R.attr.state_selected },
						new NinePatchDrawable(resources, new NinePatch(bitmap, bitmap.getNinePatchChunk(), null)));

				bitmap = BitmapFactory.decodeResource(resources, R.drawable.my_btn_dropdown_disabled_focused);
				backgroundDrawable.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_enabled },
						new NinePatchDrawable(resources, new NinePatch(bitmap, bitmap.getNinePatchChunk(), null)));

				bitmap = BitmapFactory.decodeResource(resources, R.drawable.my_btn_dropdown_disabled);
				backgroundDrawable.addState(new int[] { -android.R.attr.state_enabled },
						new NinePatchDrawable(resources, new NinePatch(bitmap, bitmap.getNinePatchChunk(), null)));

				bitmap = BitmapFactory.decodeResource(resources, R.drawable.my_btn_dropdown_normal);
				backgroundDrawable.addState(StateSet.WILD_CARD,
						new NinePatchDrawable(resources, new NinePatch(bitmap, bitmap.getNinePatchChunk(), null)));

				backgroundStale = false;
				}
			}
		// Reapply the background and its color filter
		spinner.setBackgroundDrawable(backgroundDrawable);
		// The tint is applied to whatever getBackground returns, so it is applied again after the
		// background is replaced.
		setBackgroundColor(backgroundColor);
		}
	}


/**
 * The spinner text is not set here. The adapter is only told to redraw its rows.
 */
@Override
public void setTextColor(String value)
	{
	textColor = value;
	if (spinner != null)
		{
		if (adapter != null)
			adapter.notifyDataSetChanged();
		}
	}


/**
 * Tints the current background with MULTIPLY, only when CUtil.StringToInt reads the value as zero
 * or more. The field is stored either way.
 */
@Override
public void setBackgroundColor(String value)
	{
	backgroundColor = value;

	if (spinner != null)
		{
		if (CUtil.StringToInt(value) >= 0)
			{
			if (spinner.getBackground() != null)
				spinner.getBackground().setColorFilter(CUtil.StringToColor(value), PorterDuff.Mode.MULTIPLY);
			}
		}
	}


/**
 * fontStyle 1, 4, 5 and 6 add BOLD, and 3, 4, 6 and 7 add ITALIC. Example: 4 gives BOLD|ITALIC, 5
 * gives BOLD only, and 2 gives neither.
 */
@Override
public void updateStyleFlags()
	{
	styleFlags = 0;
	if (fontStyle == 1 || fontStyle == 4 || fontStyle == 5 || fontStyle == 6)
		styleFlags |= Typeface.BOLD;
	if (fontStyle == 3 || fontStyle == 4 || fontStyle == 6 || fontStyle == 7)
		styleFlags |= Typeface.ITALIC;
	
	this.typeface = CUtil.GetTypeface(this.fontName, this.fontStyle);
	}


/**
 * Puts a single empty-string entry in the list on the UI thread. itemCount is left for the caller
 * to set.
 */
void loadEmptyAdapter()
	{
	CUtil.RunOnUiThread(true, app.uiHandler, new UiTask() {
	@Override
	public void run()
	{
	String[] localValues = { "" };
	adapter = new SpinnerTextAdapter(ComboBoxField.this, app, android.R.layout.simple_spinner_item, localValues);
	adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
	if (spinner != null)
		spinner.setAdapter(adapter);
	}
	});
	}
	
		
/**
 * Looks only at the last page in form.pages for a box with the same controlId. It returns true on
 * a match even when that box has no items, in which case the empty adapter is loaded.
 */
boolean copyOptionsFromSibling() // Returns true if the options were copied from a box with the same id on the last page
	{
	ComboBoxField[] controls;
	int localCount;
	int searchCount;
	int pageCount;
	FormLayout pageLayout;

	if (form.pages == null)
		return false;

	pageCount = form.pages.size();
	if (pageCount > 0)
		{
		pageLayout = form.pages.get(pageCount - 1);
		if (pageLayout != null)
			{
			searchCount = pageLayout.count;
			controls = pageLayout.controls;

			for (int a = 0; a < searchCount; a++)
				{
				if (controls[a].controlId == controlId)
					{
					itemCount = 0;
					localCount = controls[a].itemCount;

					keys = null;
					labels = null;
					if (localCount > 0)
						{
						keys = new String[localCount];
						labels = new String[localCount];
						}
					for (int b = 0; b < localCount; b++)
						{
						// Copied element by element into new arrays, so this box does not share
						// arrays with the other box.
						labels[b] = controls[a].labels[b];
						keys[b] = controls[a].keys[b];
						}

					itemCount = localCount;

					if (itemCount == 0)
						{
						loadEmptyAdapter();
						}
					else
						{
						CUtil.RunOnUiThread(true, app.uiHandler, new UiTask() {
						@Override
						public void run()
						{
						adapter = new SpinnerTextAdapter(ComboBoxField.this, app, R.layout.spinner_item, labels);
						adapter.setDropDownViewResource(R.layout.spinner_item);
	
						// After the adapter is set, the spinner is moved to position itemCount,
						// the "no selection" entry.
						noSelection = true;
						selectedIndex = -1;
	
						if (spinner != null)
							{
							spinner.setAdapter(adapter);
							spinner.setSelection(itemCount, false);
							}
						}
						});
						}
					return true;
					}
				}
			}
		}
	return false;
	}


/**
 * Returns "" on success or an error message. On each failure path it closes what it opened and
 * shows the empty adapter. The list is emptied first, so the old options are not shown while
 * loading.
 */
String loadOptions()
	{
	String sql;
	String columnList;

	boolean prepared;
	boolean hasKey = false;
	int a;
	int localCount;
	TempVars tempVars;
	ErrorState errorState;
	DbCursor dbCursor;
	QueryDefinition queryDef;
	ExpressionTranslator translator;

	loadEmptyAdapter();
	itemCount = 0;
	if (useCache && copyOptionsFromSibling())
		return "";

	// Carries error state, counters and the project variable arrays for subProjectPrefix into the
	// expression translator.
	tempVars = new TempVars();
	tempVars.errorState = new ErrorState();
	errorState = tempVars.errorState;
	errorState.level = 0;
	errorState.code = 0;
	errorState.message = "";
	errorState.details = "";
	tempVars.recordCount = new IntHolder(0);
	tempVars.popup = new IntHolder(0);
	tempVars.subProjectPrefix = app.subProjectPrefix;
	VariableList proxy = new VariableList(null);
	StringVariableList proxyForStrings = new StringVariableList(null);
	CDadosCarregados.resolveVariableArrays(app.subProjectPrefix, proxy, proxyForStrings);
	tempVars.variaveisProject = proxy.values;
	tempVars.variaveisStringProject = proxyForStrings.values;

	dbCursor = new DbCursor(CDadosCarregados.configDb);
	queryDef = new QueryDefinition();
	translator = new ExpressionTranslator(app);

	// Adds up the stored-answer rows and the query rows to size the arrays. Example: 2 answers
	// plus 5 rows gives 7. With sourceType 2, the answers fill indices 0 and 1 and the rows fill 2
	// to 6.
	localCount = 0;
	if (sourceType == 2 || sourceType == 3) // Answers stored in the MFPGR table
		{
		// Column 0 (PGRRSP) becomes the key and column 1 (PGRSCR) the label in readRows. Rows are
		// ordered by PGRPOS for this page and control.
		sql = "Select PGRRSP, PGRSCR, PGRPOS From " + app.subProjectPrefix
				+ "MFPGR Where PGRIDJ = " + app.pageId
				+ " And PGRIDC = " + CUtil.LongToString(controlId)
				+ " Order By PGRPOS";

		if (dbCursor.execute(sql) == false)
			{
			dbCursor.close();
			loadEmptyAdapter();
			return "Error reading possible answers from the Data Base!\r\n" + dbCursor.errorMessage;
			}
		localCount = dbCursor.getRowCount();
		}

	if ((listType == 2 || listType == 3)) // Options read from a table or a query
		{
		if (listType == 2)
			prepared = queryDef.connect(app.subProjectPrefix, "", tableAlias, true);
		else
			prepared = queryDef.connect(tableName, tableOwner, "", true);

		if (prepared == false)
			{
			dbCursor.close();
			loadEmptyAdapter();
			return "Error reading the tables from the Data Base!\r\n" + queryDef.errorText;
			}

		if (listType == 2)
			{
			// Without a key column, only the label is selected, and it also serves as the key
			// further down.
			hasKey = keyColumn.equals("") == false;
			// When the connection asks for quoted identifiers, column and table names are wrapped
			// in double quotes.
			if (queryDef.quoteIdentifiers)
				{
				if (hasKey)
					columnList = "Select \"" + labelColumn + "\", \"" + keyColumn + "\"";
				else
					columnList = "Select \"" + labelColumn + "\"";
				}
			else
				{
				if (hasKey)
					columnList = "Select " + labelColumn + ", " + keyColumn;
				else
					columnList = "Select " + labelColumn;
				}

			if (queryDef.quoteIdentifiers)
				sql = columnList + " From " + queryDef.tablePrefix + "\"" + tableAlias + "\"";
			else
				sql = columnList + " From " + queryDef.tablePrefix + tableAlias;

			if (queryDef.useNoLock)
				sql += " (nolock)";

			StringHolder SQLVariableHolder;
			SQLVariableHolder = new StringHolder("");
			// Both translations get the holder holding the base statement, and sql is read back
			// from the holder afterwards. Whatever the translator leaves there becomes the
			// statement that the clauses are appended to.
			if (sqlVersion.equals("2.4"))
				{
				SQLVariableHolder.value = sql;
				String orderByTranslation = translator.translateClause(orderClause, SQLVariableHolder, queryDef.quoteIdentifiers, queryDef.useNoLock, queryDef.tablePrefix, tempVars);
				String whereClauseTranslation = translator.translateClause(whereClause, SQLVariableHolder, queryDef.quoteIdentifiers, queryDef.useNoLock, queryDef.tablePrefix, tempVars);
				sql = SQLVariableHolder.value;

				if (whereClauseTranslation.equals(""))
					;
				else
					{
					whereClauseTranslation = whereClauseTranslation.trim();
					// A where-translation that already starts with Order By or Group By (also with
					// two spaces) is appended without "Where". Example: "Order By 2" gives sql + "
					// Order By 2".
					if (CUtil.Left(whereClauseTranslation, 8).equalsIgnoreCase("Order By") || CUtil.Left(whereClauseTranslation, 8).equalsIgnoreCase("Group By")
							|| CUtil.Left(whereClauseTranslation, 9).equalsIgnoreCase("Order  By") || CUtil.Left(whereClauseTranslation, 9).equalsIgnoreCase("Group  By"))
						sql += " " + whereClauseTranslation; // Already an Order By or Group By clause
					else
						sql += " Where " + whereClauseTranslation;
					}

				if (orderByTranslation.equals(""))
					;
				else
					sql += " Order By " + orderByTranslation.trim();
				}
			else
				{
				if (whereClause.equals("") == false)
					{
					SQLVariableHolder.value = sql;
					String whereClauseTranslation = translator.translateExpression(whereClause, tempVars, 1, 1, SQLVariableHolder, queryDef.quoteIdentifiers, queryDef.useNoLock, queryDef.tablePrefix,
							null, 0, null, 0);
					sql = SQLVariableHolder.value;
					if (whereClauseTranslation.equals(""))
						;
					else
						sql += " Where " + whereClauseTranslation;
					}

				if (orderClause.equals(""))
					;
				else
					{
					// The order clause is translated with fixed settings (quoted, no nolock, empty
					// prefix) rather than the connection's settings.
					String orderByTranslation = translator.translateExpression(orderClause, tempVars, 1, 1, null, true, false, "", null, 0, null, 0);
					if (orderByTranslation.equals(""))
						;
					else
						sql += " Order By " + orderByTranslation;
					}
				}
			}
		else
			{
			// The whole query text is translated. hasKey is forced on, so column 1 of the result
			// is read as the key.
			sql = translator.translateExpression(query, tempVars, 1, 1, null, true, false, "", null, 0, null, 0);
			hasKey = true;
			}

		if (queryDef.execute(sql) == false)
			{
			dbCursor.close();
			queryDef.close();
			loadEmptyAdapter();
			return "Error filling a combo box!\r\n" + queryDef.errorText;
			}
		localCount += queryDef.getRowCount();
		}

	// Arrays are allocated only when there is at least one row.
	if (localCount > 0)
		{
		keys = new String[localCount];
		labels = new String[localCount];
		}

	a = 0;
	IntHolder rowCounter = new IntHolder(0);
	// readRows starts at rowCounter and leaves it one past the last row it wrote, so query rows
	// continue from there.
	if (sourceType == 2) // Stored answers first
		{
		readRows(dbCursor, rowCounter);
		a = rowCounter.value;
		}

	if ((listType == 2 || listType == 3))
		{
		queryDef.moveFirst();
		while (queryDef.isEof() == false)
			{
			labels[a] = queryDef.getString(0);

			if (hasKey)
				keys[a] = queryDef.getString(1);
			else
				keys[a] = queryDef.getString(0);

			a++;
			queryDef.moveNext();
			}
		}

	if (sourceType == 3) // Stored answers after the query rows
		{
		rowCounter.value = a;
		readRows(dbCursor, rowCounter);
		a = rowCounter.value;
		}

	if ((listType == 2 || listType == 3))
		queryDef.close();

	// itemCount is published only after both arrays are filled. The new adapter then starts on the
	// "no selection" entry.
	itemCount = localCount;
	if (itemCount > 0)
		{
		CUtil.RunOnUiThread(true, app.uiHandler,  new UiTask() {
		@Override
		public void run()
			{
			adapter = new SpinnerTextAdapter(ComboBoxField.this, app, R.layout.spinner_item, labels);
			adapter.setDropDownViewResource(R.layout.spinner_item);

			noSelection = true;
			selectedIndex = -1;

			if (spinner != null)
				{
				spinner.setAdapter(adapter);
				spinner.setSelection(itemCount, false);
				}
			}
		});
		}
	
	dbCursor.close();
	return "";
	}


/**
 * Reads every cursor row from the first, writing column 1 to labels and column 0 to keys starting
 * at rowCounter.value. The arrays must already be large enough.
 */
void readRows(DbCursor dbCursor, IntHolder rowCounter)
	{
	dbCursor.moveFirst();
	while (dbCursor.isEof() == false)
		{
		labels[rowCounter.value] = dbCursor.getString(1);
		keys[rowCounter.value] = dbCursor.getString(0);

		rowCounter.value++;
		dbCursor.moveNext();
		}
	}


@Override
public void setText(String value) { this.text = value; }


/**
 * With a spinner, the text comes from the current position, or "" when nothing is selected or
 * there are no labels. Without one, the last stored text is returned.
 */
@Override
public String getText()
	{
	if (spinner != null)
		{
		IntHolder index = new IntHolder(0);

		index.value = getSelectedPosition();
		if (index.value < 0 || noSelection)
			{
			text = "";
			return text;
			}
		else
			{
			if (itemCount == 0 || labels == null)
				text = "";
			else
				text = labels[index.value];
			}
		}
	return text;
	}


/**
 * Linear search, where the first equal key wins. A null or unmatched value selects -1, the "no
 * selection" entry.
 */
@Override
public void setSelectedValue(String value)
	{
	selectedValue = value;

	int a = 0;
	while (a < itemCount)
		{
		if (keys[a].equals(value))
			{
			selectIndex(a);
			return;
			}
		a++;
		}
	selectIndex(-1);
	}


/**
 * One-based. Example with itemCount 3: 3 selects position 2, 0 selects -1 (no selection), and 4 or
 * -1 are ignored.
 */
public void selectPrevious(int index) // index is one-based
	{
	if (index > itemCount)
		return;
	if (index < 0)
		return;

	selectIndex(index - 1);
	}


/**
 * The position is read through CUtil.RunOnUiThread and used after that call returns. With no
 * selection, it returns "0" for dataType 2 and "" otherwise.
 */
@Override
public String getSelectedKey()
	{
	final IntHolder index = new IntHolder(-1);
	if (noSelection == false)
		{
		CUtil.RunOnUiThread(true, app.uiHandler, new UiTask() {
		@Override
		public void run()
			{
			if (spinner != null)
				index.value = spinner.getSelectedItemPosition();
			}
		});
		}

	if (index.value == -1 || noSelection)
		{
		if (dataType == 2)
			return "0";
		else
			return "";
		}

	if (itemCount == 0 || keys == null)
		return "";
	else
		return keys[index.value];
	}


/**
 * Writes the selected key into the variable slot for each event code that is in range: 0 to 999
 * for the primary code and 0 to 99 for the secondary. The flag passed is true unless dataType is
 * 2.
 */
void fireSelectionChanged(boolean remoteExecution)
	{
	if (primaryEventCode >= 0 && primaryEventCode < 1000)
		CDadosCarregados.setVariable(null, null, primaryEventCode, getSelectedKey(), true, dataType != 2, app.subProjectPrefix);
	if (secondaryEventCode >= 0 && secondaryEventCode < 100)
		CDadosCarregados.setVariable(app, null, secondaryEventCode, getSelectedKey(), true, dataType != 2, app.subProjectPrefix);
	}


/**
 * -1 means no selection, either from the flag or because there is no spinner to ask.
 */
int getSelectedPosition()
	{
	if (noSelection)
		return -1;

	final IntHolder pos = new IntHolder(-1);

	if (spinner != null)
		{
		CUtil.RunOnUiThread(true, app.uiHandler, new UiTask() {
		@Override
		public void run()
			{
			pos.value = spinner.getSelectedItemPosition();
			}
		});
		}

	return pos.value;
	}


/**
 * Runs on the UI thread. An index of -1 moves the spinner to position itemCount. The adapter is
 * redrawn only when the box switches between filled and empty, while the variables are written
 * every time.
 */
private void selectIndex(final int index)
	{
	CUtil.RunOnUiThread(true, app.uiHandler, new UiTask() {
	@Override
	public void run()
		{
		boolean selectionWasFilled = noSelection == false;
		selectedIndex = index; // -1 is a special value (no selection)
		if (selectedIndex == -1)
			{
			noSelection = true;
			if (spinner != null)
				spinner.setSelection(itemCount, false); // The entry after the items stands for "no selection"
			}
		else
			{
			noSelection = false;
			if (spinner != null)
				spinner.setSelection(index, false);
			}
		if (selectionWasFilled != (noSelection == false))
			{
			if (spinner != null)
				{
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			}

		fireSelectionChanged(true);
		}
	});
	}


/**
 * INVISIBLE keeps the spinner's space in the layout. The form is redrawn even without a spinner.
 */
@Override
public void setVisible(boolean visible)
	{
	if (spinner != null)
		spinner.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
	form.redraw();
	}


@Override
public View getView() { return spinner; }


/**
 * Recomputes the font style and replaces the layout params with the current orientation's bounds,
 * scaled per axis.
 */
@Override
public void updateLayout()
	{
	if (spinner != null)
		{
		updateStyleFlags();

		int orientation = app.orientation;

		spinner.setLayoutParams(new AbsoluteLayout.LayoutParams(app.scale(layoutBounds[orientation].getWidth(), 1),
				app.scale(layoutBounds[orientation].getHeight(), 2),
				app.scale(layoutBounds[orientation].getX(), 1),
				app.scale(layoutBounds[orientation].getY(), 2)));
		}
	}

	
/**
 * In orientation 1 with rotationMode 2, the value is converted first. It is stored unscaled and
 * applied scaled, with axis 1 for horizontal values and 2 for vertical ones, as in createView.
 */
@Override
public void setX(int value)
	{
	if (app.orientation == 1)
		{
		if (CDadosCarregados.rotationMode == 2)
			value = app.convertHorizontal(value);
		}
	layoutBounds[app.orientation].setX(value);
	if (spinner != null)
		{
		AbsoluteLayout.LayoutParams d = (AbsoluteLayout.LayoutParams) spinner.getLayoutParams();
		d.x = app.scale(value, 1);
		spinner.setLayoutParams(d);
		}
	}


@Override
public void setY(int value)
	{
	if (app.orientation == 1)
		{
		if (CDadosCarregados.rotationMode == 2)
			value = app.convertVertical(value);
		}
	layoutBounds[app.orientation].setY(value);
	if (spinner != null)
		{
		AbsoluteLayout.LayoutParams d = (AbsoluteLayout.LayoutParams) spinner.getLayoutParams();
		d.y = app.scale(value, 2);
		spinner.setLayoutParams(d);
		}
	}


@Override
public void setWidth(int value)
	{
	if (app.orientation == 1)
		{
		if (CDadosCarregados.rotationMode == 2)
			value = app.convertHorizontal(value);
		}
	layoutBounds[app.orientation].setWidth(value);
	if (spinner != null)
		{
		AbsoluteLayout.LayoutParams d = (AbsoluteLayout.LayoutParams) spinner.getLayoutParams();
		d.width = app.scale(value, 1);
		spinner.setLayoutParams(d);
		}
	}


@Override
public void setHeight(int value)
	{
	if (app.orientation == 1)
		{
		if (CDadosCarregados.rotationMode == 2)
			value = app.convertVertical(value);
		}
	layoutBounds[app.orientation].setHeight(value);
	if (spinner != null)
		{
		AbsoluteLayout.LayoutParams d = (AbsoluteLayout.LayoutParams) spinner.getLayoutParams();
		d.height = app.scale(value, 2);
		spinner.setLayoutParams(d);
		}
	}


/**
 * Each getter returns the unscaled bound for the current orientation.
 */
@Override
public int getX() { return layoutBounds[app.orientation].getX(); }
@Override
public int getY() { return layoutBounds[app.orientation].getY(); }
@Override
public int getWidth() { return layoutBounds[app.orientation].getWidth(); }
@Override
public int getHeight() { return layoutBounds[app.orientation].getHeight(); }


@Override
public int getItemCount() { return itemCount; }

/**
 * Requires spinner to be set. createView calls this only after creating it.
 */
public void setViewId(int id)
	{
	viewId = id;
	spinner.setId(id);
	}
}
