/*
 * Drives MainActivity under Robolectric through the Player harness. Each test sends bridge batches
 * that render pages, navigation, side-menu, tab and modal containers, then checks the view tree,
 * toolbar, tabs, drawer, dialogs and the calls the app makes back into the page. Every test begins
 * with Player.start(), which clears recorded calls and page values. Helper builders turn short
 * arguments into RenderViewComponent and other commands. Each post is followed by 600 ms of frames
 * so transitions settle before asserting. Call checks read Player.newCalls, so each check sees
 * only the calls made since the previous check, and the order of checks matters.
 */
package de.meltevan.io_app_android

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.tabs.TabLayout
import de.meltevan.io_app_android.interfaces.IOViewComponent
import de.meltevan.io_app_android.services.ScriptLoader
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDrawable
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Tests share the Player singleton, so each test must call Player.start() first; it relaunches the
 * activity and resets the recorded state.
 */
@RunWith(RobolectricTestRunner::class)
class PagesTest {
    /**
     * Builds a RenderViewComponent command from id, parentId and name merged with the extra pairs,
     * where a later pair overrides an earlier key. nativeElementIdentifier is only set when type
     * is non-null, so containers such as root_pageContentNavContainer go out without one.
     */
    private fun r(id: Int, parent: Int, name: String, type: String? = null, vararg more: Pair<String, Any>) =
        Player.command("RenderViewComponent", JSONObject(mapOf("id" to id, "parentId" to parent, "name" to name) + more)
            .apply { if (type != null) put("nativeElementIdentifier", type) })
    /**
     * Wraps the pairs as the data object under the given identifier, the shape Player.post sends
     * to jsPostMessage.
     */
    private fun cmd(identifier: String, vararg p: Pair<String, Any>) = Player.command(identifier, JSONObject(p.toMap()))
    /**
     * Returns two commands: a VerticalStack with the given id, and a Label with id + 100 as its
     * child. For example, page(2, 1) gives stack 2 under component 1 and label 102 reading "Page
     * 2".
     */
    private fun page(id: Int, parent: Int, name: String = "pageContent_$id", text: String = "Page $id", vararg more: Pair<String, Any>) =
        arrayOf(r(id, parent, name, "VerticalStack", *more), r(id + 100, id, "label", "Label", "text" to text))
    /**
     * All commands go in one batch. Then 600 ms pass in 16 ms frames with computeScroll, so push,
     * pop and drawer animations finish before the caller asserts.
     */
    private fun post(vararg c: JSONObject) { Player.post(*c); Player.frames(600) }
    /**
     * Sends an IOAppUITest command; its answers come back as
     * NativeInterfaceCallback('<callbackId>', ...) page calls, which are checked later with
     * assertCalls.
     */
    private fun test(vararg p: Pair<String, Any>) = post(cmd("IOAppUITest", *p))
    /**
     * Player.find only matches views whose isShown is true, in the activity or a showing dialog,
     * by text or numeric id.
     */
    private fun shown(text: String) = Player.find(text) != null
    /**
     * Consumes the new calls: a later call or assertCalls will not see them again.
     */
    private fun calls() = Player.newCalls().joinToString("\n")
    /**
     * Each expected string need only be a substring of the joined new calls. A string with an
     * embedded newline therefore checks that two calls are adjacent and in that order, while
     * separate strings only check presence. The calls are consumed either way.
     */
    private fun assertCalls(vararg expected: String) = calls().let { c -> expected.forEach { assertTrue("$it in\n$c", it in c) } }
    private val toolbar get() = Player.activity.findViewById<Toolbar>(R.id.toolbar)
    private val title get() = toolbar.title.toString()
    private val tabs get() = Player.activity.findViewById<TabLayout>(R.id.tab_layout)
    /**
     * Visibility of the badge container in tab i's custom view; throws if the tab or its custom
     * view is missing.
     */
    private fun badge(i: Int) = tabs.getTabAt(i)!!.customView!!.findViewById<View>(R.id.badgeContainer).visibility
    /**
     * Always addresses component 1, so it only reaches a tab container rendered with id 1.
     * tabIndex and any extra pairs go into cmdProperties.
     */
    private fun tabCommand(cmd: String, index: Int, vararg more: Pair<String, Any>) =
        post(cmd("PageFlowCommand", "id" to 1, "cmd" to cmd, "cmdProperties" to JSONObject(mapOf("tabIndex" to index) + more)))
    /**
     * The container has no native type; its name is root_pageContentTabContainer at parent 0,
     * otherwise pageContentTabContainer_<id>. Each tab id becomes a tab whose text is the id in
     * upper case, with iconName /ico/<id>.png for every id but "c". For example, ("a", "b", "c")
     * gives tabs A, B and C, with icons only for A and B.
     */
    private fun tabContainer(vararg ids: String, id: Int = 1, parent: Int = 0) = r(id, parent, if (parent == 0) "root_pageContentTabContainer" else "pageContentTabContainer_$id", null, "PageProperties" to JSONObject().put("Tabs",
        JSONArray(ids.map { JSONObject().put("id", it).put("text", it.uppercase()).apply { if (it != "c") put("iconName", "/ico/$it.png") } })))
    /**
     * Links a page or nested container to the tab whose id matches.
     */
    private fun tabId(id: String) = "PageProperties" to JSONObject().put("id", id)

    @Test
    fun rootPageIsShownAndReplacedByTheNextRoot() {
        Player.start()
        post(*page(1, 0, "root_pageContent"))
        assertTrue(shown("Page 1"))
        // A second root_ page replaces the first rather than stacking on it.
        post(*page(2, 0, "root_pageContent2"))
        assertTrue(shown("Page 2"))
        assertFalse(shown("Page 1"))
    }

    @Test
    fun navigationContainerPushesPagesWithNavBarAndGoesBack() {
        Player.start()
        // Navbar 3 and icon 4 are children of the container, not of the page, and the navbar's
        // textColor #ff0000 should reach the toolbar title.
        post(r(1, 0, "root_pageContentNavContainer"), *page(2, 1),
            r(3, 1, "navbar", "NavBar", "text" to "Title A", "styles" to JSONObject().put("textColor", "#ff0000")),
            r(4, 3, "icon", "Icon", "styles" to JSONObject().put("background", JSONObject().put("iconName", "plus"))))
        assertTrue(shown("Page 2"))
        assertEquals("Title A", title)
        val tb = Player.activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals(Color.RED, Player.views(tb).filterIsInstance<TextView>().first { it.text == "Title A" }.currentTextColor)
        // The icon is found by its shown text "plus", and a click must trigger its onClick event.
        Player.find("plus")!!.performClick()
        assertCalls("nativeEventTrigger(4, 'onClick', null)")
        post(*page(5, 1))
        post(*page(6, 1))
        assertTrue(shown("Page 6"))
        assertFalse(shown("Page 2") || shown("plus"))
        // Pages 5 and 6 have no navbar, so the title is empty and the first page's icon is gone.
        assertEquals("", title)
        // GoBack pops only the top page, and onPagePop fires for the popped one.
        post(cmd("GoBack", "id" to 1))
        assertTrue(shown("Page 5"))
        assertCalls("nativeEventTrigger(6, 'onPagePop', null)")
        post(*page(7, 1))
        // With toRoot, pages 7 and then 5 are popped in that order, and page 2's navbar title and
        // icon return.
        post(cmd("GoBack", "id" to 1, "toRoot" to true))
        assertTrue(shown("Page 2") && shown("plus"))
        assertEquals("Title A", title)
        assertCalls("nativeEventTrigger(7, 'onPagePop', null)\nnativeEventTrigger(5, 'onPagePop', null)")
        post(r(10, 0, "root_pageContentNavContainer"), *page(11, 10), r(12, 10, "navbar", "NavBar", "text" to "Title B"))
        assertTrue(shown("Page 11") && toolbar.isShown)
        assertEquals("Title B", title)
        // When both pages come in one batch, the later one ends up on top.
        post(r(30, 0, "root_pageContentNavContainer"), *page(31, 30), *page(32, 30))
        assertTrue(shown("Page 32") && !shown("Page 31"))
        post(cmd("GoBack", "id" to 30))
        assertTrue(shown("Page 31"))
        assertCalls("nativeEventTrigger(32, 'onPagePop', null)")
    }

    @Test
    fun sideMenuHoldsSidePageAndMainPages() {
        Player.start()
        // A nav root is shown first, so the side-menu root must replace an existing root.
        post(r(20, 0, "root_pageContentNavContainer"), *page(21, 20))
        // The page named pageContentSideMenu_menu is the drawer content; the nav container named
        // pageContentNavContainer_main holds the main pages.
        post(r(1, 0, "root_pageContentSideMenuContainer"), *page(2, 1, "pageContentSideMenu_menu", "Menu"),
            r(3, 1, "pageContentNavContainer_main"), *page(4, 3))
        val drawer = Player.activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        assertTrue(shown("Page 4"))
        assertFalse(shown("Menu"))
        // The callback for openBurgerMenu is only checked at the next assertCalls, together with
        // the pop.
        test("method" to "openBurgerMenu", "callbackId" to 1)
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT) && shown("Menu"))
        // Pushing a page into the main container must also close the drawer.
        post(*page(5, 3))
        assertTrue(shown("Page 5"))
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT))
        Player.activity.onBackPressed(); Player.idle()
        assertTrue(shown("Page 4"))
        assertCalls("NativeInterfaceCallback('1', {})", "nativeEventTrigger(5, 'onPagePop', null)")
        test("method" to "openBurgerMenu", "callbackId" to 2)
        test("method" to "closeBurgerMenu", "callbackId" to 3)
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT))
        assertCalls("NativeInterfaceCallback('2', {})", "NativeInterfaceCallback('3', {})")
        // A page posted straight under the side-menu container replaces the main content, and back
        // returns to Page 4.
        post(*page(6, 1))
        assertTrue(shown("Page 6"))
        assertFalse(shown("Page 4"))
        Player.activity.onBackPressed(); Player.idle()
        assertTrue(shown("Page 4"))
        // The toolbar's first ImageButton is tapped, and frames then runs the drawer's opening
        // animation.
        Player.tap(Player.views(toolbar).first { it is ImageButton })
        Player.frames(600)
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT))
    }

    @Test
    fun tabContainerShowsTabsSwitchesAndBadges() {
        Player.start()
        val crashes = mutableListOf<Throwable>()
        // An exception thrown on a thread other than the test's would not fail the test, so all of
        // them are collected and checked at the end.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // Writes an 8x8 PNG to resources/ico/a.png under the script directory and copies it to
        // b.png, the files the tab iconNames /ico/a.png and /ico/b.png point to.
        val icon = File(ScriptLoader.getOrCreateIOScriptDirectory() + "/resources/ico/a.png").apply { parentFile!!.mkdirs() }
        icon.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        icon.copyTo(File(icon.parent, "b.png"))
        post(r(20, 0, "root_pageContentNavContainer"), *page(21, 20))
        // Tab a holds nav container 2 with page 3 and navbar First, tab b holds nav container 5
        // with page 6 and navbar Second, and tab c holds page 8 directly.
        post(tabContainer("a", "b", "c"), r(2, 1, "pageContentNavContainer_a", null, tabId("a")), *page(3, 2),
            r(4, 2, "navbar", "NavBar", "text" to "First"), r(5, 1, "pageContentNavContainer_b", null, tabId("b")), *page(6, 5),
            r(7, 5, "navbar", "NavBar", "text" to "Second"), *page(8, 1, more = arrayOf(tabId("c"))))
        // Icons are set some time after the post, so this polls until tabs 0 and 1 both have one.
        Player.waitFor { (0..1).all { tabs.getTabAt(it)?.icon != null } }
        for (i in 0..2) {
            val tab = tabs.getTabAt(i)!!.customView!!
            assertEquals("ABC"[i].toString(), tab.findViewById<TextView>(android.R.id.text1).text)
            assertEquals(i < 2, tab.findViewById<ImageView>(android.R.id.icon).drawable != null)
        }
        // Both tab pages count as shown after rendering, not just the selected one.
        assertTrue(shown("Page 3") && shown("Page 6"))
        assertEquals("First", title)
        assertCalls("nativeEventTrigger(2, 'onPageDidShow', null)")
        tabCommand("switchTab", 1)
        assertEquals(1, tabs.selectedTabPosition)
        assertEquals("Second", title)
        // After the switch, the toolbar must start at screen x 0.
        assertEquals(0, IntArray(2).also { toolbar.getLocationOnScreen(it) }[0])
        assertCalls("nativeEventTrigger(2, 'onPageDidDisappear', null)\nnativeEventTrigger(5, 'onPageDidShow', null)")
        tabCommand("showTabBadge", 0)
        assertEquals(View.VISIBLE, badge(0))
        tabCommand("hideTabBadge", 0)
        // Hiding leaves the badge INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, badge(0))
        test("method" to "switchToTabIndex", "callbackId" to 1, "index" to 0)
        assertEquals(0, tabs.selectedTabPosition)
        assertEquals("First", title)
        assertCalls("nativeEventTrigger(2, 'onPageDidShow', null)", "NativeInterfaceCallback('1', {})")
        // The tab is chosen by its iconName, which here selects tab b.
        test("method" to "switchToTabIcon", "callbackId" to 2, "iconName" to "/ico/b.png")
        assertEquals(1, tabs.selectedTabPosition)
        assertEquals("Second", title)
        assertCalls("nativeEventTrigger(5, 'onPageDidShow', null)", "NativeInterfaceCallback('2', {})")
        // The handler is cleared before asserting, so a failed assertion does not leave it
        // installed for later tests.
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun modalPageInBottomSheetIsDismissedByATapOutside() {
        Player.start()
        post(*page(1, 0, "root_pageContent"))
        // The name prefix pageContentModalContainer_ opens the page in a bottom sheet, with
        // modalPageHeight given in dp.
        post(*page(2, 0, "pageContentModalContainer_m", "Modal", "customProps" to JSONObject().put("modalPageHeight", 300)))
        val sheet = Player.find("Modal")!!.rootView
        // The height is converted to pixels: at density 2.0, 300 dp would become a 600 px sheet.
        assertEquals((300 * Resources.getSystem().displayMetrics.density).toInt(), sheet.findViewById<View>(R.id.bfsFragmentLinearLayout).layoutParams.height)
        // A tap on the sheet's touch_outside view dismisses the modal and leaves the root page in
        // view.
        Player.tap(sheet.findViewById(com.google.android.material.R.id.touch_outside))
        assertFalse(shown("Modal"))
        assertTrue(shown("Page 1"))
    }

    @Test
    fun pagePushedIntoAPlainPage() {
        Player.start()
        post(*page(1, 0, "root_pageContent"))
        // Page 2's parent is a plain page, not a container.
        post(*page(2, 1))
        assertTrue(shown("Page 1"))
        var v: View = Player.find("Page 2")!!
        // Walks up from the label until it reaches the view whose id is 1, which must be fragment
        // 1's mainView.
        while (v.id != 1) v = v.parent as View
        assertTrue(v === Player.bridge.ioFragmentDictionary[1]!!.mainView)
    }

    @Test
    fun modifyAndRemoveComponents() {
        Player.start()
        post(*page(1, 0, "root_pageContent"), r(2, 1, "input", "TextInput"), r(3, 1, "spinner", "LoadingSpinner"))
        // Counts the shown ProgressBars, which is how the LoadingSpinner is seen.
        fun spinners() = Player.views().count { it is ProgressBar && it.isShown }
        assertEquals(1, spinners())
        post(cmd("ModifyComponents", "id" to 2, "text" to "changed"))
        assertTrue(shown("changed"))
        post(cmd("RemoveComponent", "id" to 3))
        assertEquals(0, spinners())
        post(cmd("RemoveComponent", "id" to 2))
        assertFalse(shown("changed"))
        assertTrue(shown("Page 1"))
        // Removing the page component removes the page itself from the screen.
        post(cmd("RemoveComponent", "id" to 1))
        assertFalse(shown("Page 1"))
    }

    @Test
    fun alertAnswersOkOrCancel() {
        Player.start()
        post(cmd("ShowAlertMessage", "title" to "T", "message" to "Sure?", "alertId" to "a1", "viewId" to "7", "okMessage" to "Yes", "cancelMessage" to "No"))
        assertTrue(shown("Sure?") && shown("Yes") && shown("T"))
        // Pressing the button labelled with cancelMessage answers 'cancel'.
        Player.answerDialog("No")
        post(cmd("ShowAlertMessage", "title" to "T", "message" to "Again?", "alertId" to "a2", "viewId" to "7"))
        // Without okMessage and cancelMessage, the buttons read Cancel and Ok.
        assertTrue(shown("Cancel"))
        Player.answerDialog("Ok")
        assertCalls("nativeAlertResponse('7', 'a1', 'cancel')\nnativeAlertResponse('7', 'a2', 'ok')")
    }

    @Test
    fun actionSheetAnswersTheChosenActionId() {
        Player.start()
        post(actionSheet("s1"))
        assertTrue(shown("Pick one") && shown("First"))
        // The chosen item's text picks the action, and its actionId ('second') is what gets
        // answered.
        Player.answerDialog("Second")
        assertCalls("nativeAlertResponse('7', 's1', 'second')")
    }

    /**
     * Two actions, First and Second, whose actionIds are the lower-cased titles.
     */
    private fun actionSheet(alertId: String) = cmd("ShowActionSheet", "title" to "T", "message" to "Pick one", "alertId" to alertId, "viewId" to "7",
        "actions" to JSONArray(listOf("First", "Second").map { JSONObject().put("actionTitle", it).put("actionId", it.lowercase()) }))

    @Test
    fun openUrlAndOpenAppInstalledOrInStore() {
        Player.start()
        val started = shadowOf(Player.activity)
        post(cmd("OpenUrl", "url" to "https://example.org/x"))
        // nextStartedActivity takes the intent off the shadow's queue, so each check sees the next
        // launch.
        started.nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://example.org/x", it.dataString) }
        post(cmd("OpenApp", "packagename" to "com.other.app"))
        // Without the app installed, OpenApp opens its store page.
        assertEquals("market://details?id=com.other.app", started.nextStartedActivity.dataString)
        val pm = shadowOf(Player.activity.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.other.app" })
        // Once the package is installed and has a launcher activity, OpenApp starts that activity
        // instead.
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.other.app"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.other.app"; name = "com.other.app.Main" } })
        post(cmd("OpenApp", "packagename" to "com.other.app"))
        assertEquals("com.other.app.Main", started.nextStartedActivity.component!!.className)
    }

    @Test
    fun uiTestInputCommandsAnswerTheirCallbacks() {
        Player.start()
        // The 3000-tall spacer comes first, which puts the input and the button below it inside
        // the scroll view; the button has a fixed 100x40 layout and an onClick event.
        post(r(1, 0, "root_pageContent", "VerticalScroll"), r(2, 1, "stack", "VerticalStack"),
            r(5, 2, "filler", "Spacer", "styles" to JSONObject().put("layout", JSONObject().put("height", 3000))),
            r(3, 2, "input", "TextInput"), r(4, 2, "button", "Button", "text" to "Press", "events" to JSONArray().put("onClick"),
                "styles" to JSONObject().put("layout", JSONObject().put("width", 100).put("height", 40))))
        // Drops the calls made while rendering, so the checks below only see UI-test answers.
        Player.newCalls()
        test("method" to "inputUserAlert", "callbackId" to 1)
        post(cmd("ShowAlertMessage", "title" to "T", "message" to "M", "alertId" to "a1", "viewId" to "7"))
        // selection "positive" answers 'ok'; without a selection, as in callback 3, the alert
        // answers 'cancel'.
        test("method" to "inputUserAlert", "callbackId" to 2, "selection" to "positive")
        post(cmd("ShowAlertMessage", "title" to "T", "message" to "M", "alertId" to "a2", "viewId" to "7"))
        test("method" to "inputUserAlert", "callbackId" to 3)
        assertNull(Player.dialog)
        post(actionSheet("s1"))
        // Index 2 is past the sheet's two actions, so only an error is returned.
        test("method" to "inputUserActionSheet", "callbackId" to 4, "index" to 2)
        post(actionSheet("s2"))
        test("method" to "inputUserActionSheet", "callbackId" to 5, "index" to 1)
        // By now no action sheet is visible, so the call answers NoUserActionSheetVisible.
        test("method" to "inputUserActionSheet", "callbackId" to 6, "index" to 0)
        test("method" to "click", "callbackId" to 7, "elementId" to 4)
        // Id 99 names no component, so the call answers ElementDoesNotExist.
        test("method" to "click", "callbackId" to 8, "elementId" to 99)
        test("method" to "inputEnterText", "callbackId" to 9, "elementId" to 3, "text" to "typed")
        assertTrue(shown("typed"))
        test("method" to "getScreenVisibility", "callbackId" to 10, "elementId" to 3)
        assertCalls("NativeInterfaceCallback('1', {\"error\":\"NoUserAlertVisible\"})",
            "nativeAlertResponse('7', 'a1', 'ok')", "NativeInterfaceCallback('2', {})",
            "nativeAlertResponse('7', 'a2', 'cancel')", "NativeInterfaceCallback('3', {})",
            "NativeInterfaceCallback('4', {\"error\":\"UserActionSheetIndexOutOfRange\"",
            "nativeAlertResponse('7', 's2', 'second')", "NativeInterfaceCallback('5', {})",
            "NativeInterfaceCallback('6', {\"error\":\"NoUserActionSheetVisible\"})",
            "nativeEventTrigger(4, 'onClick', null)", "NativeInterfaceCallback('7', {})",
            "NativeInterfaceCallback('8', {\"error\":\"ElementDoesNotExist\"",
            "NativeInterfaceCallback('9', {})", "NativeInterfaceCallback('10', {\"viewGlobalX\":")
        val at = IntArray(2).also { Player.bridge.ioComponentView[4]!!.getLocationOnScreen(it) }
        // Offsets of 5 from the button's top-left corner land inside its 100x40 area, so the click
        // reaches it and fires onClick.
        test("method" to "clickGlobal", "callbackId" to 11, "x" to at[0] + 5, "y" to at[1] + 5)
        assertCalls("nativeEventTrigger(4, 'onClick', null)", "NativeInterfaceCallback('11', {})")
        // Moving the finger 600 up, from y 700 to 100, scrolls the content down by 600, and the
        // page later receives a scrollTop of 600.
        test("method" to "scroll", "callbackId" to 12, "elementId" to 1, "xStart" to 100, "yStart" to 700, "xOffset" to 0, "yOffset" to -600, "duration" to 300)
        assertEquals(600, Player.bridge.ioComponentView[1]!!.scrollY)
        post(cmd("RemoveComponent", "id" to 4))
        // A removed component answers viewOutOfVisibleBound true.
        test("method" to "getScreenVisibility", "callbackId" to 13, "elementId" to 4)
        assertCalls("\"scrollTop\":600", "NativeInterfaceCallback('12', {})", "NativeInterfaceCallback('13', {\"viewOutOfVisibleBound\":true})")
        // A new root replaces the scroll view: a QueryList whose 40 Label children, ids 30 to 69,
        // make the rows.
        post(r(20, 0, "root_pageContent", "VerticalStack"), r(21, 20, "list", "QueryList", "styles" to JSONObject().put("background", JSONObject().put("color", "#ffffff"))),
            *(30..69).map { r(it, 21, "row", "Label", "text" to "row $it") }.toTypedArray())
        val list = Player.bridge.ioComponentView[21] as AbsListView
        // Without a start point, the scroll must still move the list, and its onScroll event must
        // report the same firstVisiblePosition as the list itself.
        test("method" to "scroll", "callbackId" to 14, "elementId" to 21, "xOffset" to 0, "yOffset" to -300, "duration" to 300)
        assertTrue(list.firstVisiblePosition > 0)
        assertCalls("nativeEventTrigger(21, 'onScroll', {\"firstVisibleIndex\":${list.firstVisiblePosition},", "NativeInterfaceCallback('14', {})")
    }

    @Test
    fun uiTestNavigationAndSessionCommandsAnswerTheirCallbacks() {
        Player.start()
        // Gives an evaluateJavascript read of ClientDebugData this JSON answer instead of "null".
        Player.values["ClientDebugData"] = "{\"clientData\": {}, \"clientLogs\": []}"
        post(r(1, 0, "root_pageContentNavContainer"), *page(2, 1))
        post(*page(3, 1))
        post(*page(4, 1))
        // navGoBack pops page 4 before answering its callback.
        test("method" to "navGoBack", "callbackId" to 1)
        assertTrue(shown("Page 3"))
        post(*page(5, 1))
        // navToRoot pops 5 and then 3 before answering.
        test("method" to "navToRoot", "callbackId" to 2)
        assertTrue(shown("Page 2"))
        // No tab container is on screen, so both tab commands answer NoTabOnScreen; callback 7 is
        // checked at the end like the others.
        test("method" to "switchToTabIndex", "callbackId" to 3, "index" to 0)
        test("method" to "switchToTabIcon", "callbackId" to 7, "iconName" to "/ico/a.png")
        val flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        // beforeTestStart must set FLAG_NOT_TOUCHABLE and FLAG_KEEP_SCREEN_ON on the window, and
        // beforeTestFinish must clear both.
        test("method" to "beforeTestStart", "callbackId" to 4)
        assertEquals(flags, Player.activity.window.attributes.flags and flags)
        test("method" to "beforeTestFinish", "callbackId" to 5)
        assertEquals(0, Player.activity.window.attributes.flags and flags)
        test("method" to "uploadDebugSnapshot", "callbackId" to 6, "comment" to "c")
        assertCalls("nativeEventTrigger(4, 'onPagePop', null)\nNativeInterfaceCallback('1', {})",
            "nativeEventTrigger(5, 'onPagePop', null)\nnativeEventTrigger(3, 'onPagePop', null)\nNativeInterfaceCallback('2', {})",
            "NativeInterfaceCallback('3', {\"error\":\"NoTabOnScreen\"})", "NativeInterfaceCallback('4', {})",
            "NativeInterfaceCallback('5', {})", "NativeInterfaceCallback('6', {})",
            "NativeInterfaceCallback('7', {\"error\":\"NoTabOnScreen\"})")
    }

    @Test
    fun clientDataCommandIsLogged() {
        Player.start()
        // The command only shows up as a log line under the JSInterface tag.
        post(cmd("ExecuteIOClientDataCommand", "id" to "cmd-1"))
        assertTrue(ShadowLog.getLogsForTag("JSInterface").any { "ExecuteIOClientDataCommand, cmd-1" in it.msg })
    }

    @Test
    fun backStackPopsUntilTheRootThenLeavesTheApp() {
        Player.start()
        post(r(1, 0, "root_pageContentNavContainer"), *page(2, 1))
        // No component has id 99, yet the page is still shown on top, and back returns to Page 2.
        post(*page(3, 99))
        assertTrue(shown("Page 3"))
        Player.activity.onBackPressed(); Player.idle()
        assertTrue(shown("Page 2"))
        assertCalls("nativeEventTrigger(3, 'onPagePop', null)")
        // GoBack at the root keeps Page 2 and fires no onPagePop.
        post(cmd("GoBack", "id" to 1))
        assertTrue(shown("Page 2"))
        assertFalse("onPagePop" in calls())
        assertFalse(Player.activity.isFinishing)
        // A back press with only the root left finishes the activity.
        Player.activity.onBackPressed(); Player.idle()
        assertTrue(Player.activity.isFinishing)
    }

    @Test
    fun tabSlotsFillBeforeTabsShowAndBadgesRespectTheSelectedTab() {
        Player.start()
        // Page 3's tab id x matches no tab, and tab b has no page yet, so no tabs are created.
        post(tabContainer("a", "b"), *page(2, 1, more = arrayOf(tabId("a"))), *page(3, 1, more = arrayOf(tabId("x"))))
        assertEquals(0, tabs.tabCount)
        post(*page(4, 1, more = arrayOf(tabId("b"))))
        assertEquals(2, tabs.tabCount)
        assertTrue(shown("Page 2") && shown("Page 4"))
        assertFalse(shown("Page 3"))
        tabCommand("showTabBadge", 0)
        // Tab 0 is selected, so its badge stays GONE unless showEvenIfCurrentPageIsSelected is
        // true.
        assertEquals(View.GONE, badge(0))
        tabCommand("showTabBadge", 0, "showEvenIfCurrentPageIsSelected" to true)
        assertEquals(View.VISIBLE, badge(0))
        assertEquals(View.GONE, badge(1))
        post(r(40, 0, "root_pageContentNavContainer"), *page(41, 40))
        // A tab container nested in nav root 40, with only tab a filled so far.
        post(tabContainer("a", "b", id = 42, parent = 40), *page(43, 42, more = arrayOf(tabId("a"))))
        post(*page(44, 40))
        // Tab b's page arrives while page 44 covers the tab container; after GoBack, both tabs
        // must be there with Page 43 shown.
        post(*page(45, 42, more = arrayOf(tabId("b"))))
        post(cmd("GoBack", "id" to 40))
        assertEquals(listOf("A", "B"), (0..1).map { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(android.R.id.text1).text })
        assertTrue(shown("Page 43"))
    }

    /** Crashes on any thread while [block] runs, waiting for the threads it starts. */
    private fun crashes(block: () -> Unit): List<Throwable> {
        val crashes = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // Threads that exist now are left alone; only threads started during the block are joined,
        // each for up to 5 seconds.
        val before = Thread.getAllStackTraces().keys
        // Writes text where tab a's icon should be, so decoding it cannot give an image; tab c has
        // no icon.
        File(ScriptLoader.getOrCreateIOScriptDirectory() + "/resources/ico/a.png").apply { parentFile!!.mkdirs() }.writeText("no image")
        post(tabContainer("a", "c"), *page(2, 1, more = arrayOf(tabId("a"))), *page(3, 1, more = arrayOf(tabId("c"))))
        block()
        (Thread.getAllStackTraces().keys - before).forEach { it.join(5000) }
        Thread.setDefaultUncaughtExceptionHandler(null)
        return crashes
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tabIconFileThatIsNoImageCrashesNothing() {
        Player.start()
        assertEquals(listOf<Throwable>(), crashes {})
    }

    @Test
    @Config(shadows = [HeldIcon::class])
    fun tabIconLoadedAfterItsContainerIsGoneCrashesNothing() {
        Player.start()
        // Replacing the root removes the tab container while its icon is held, and only then is
        // decoding let go.
        assertEquals(listOf<Throwable>(), crashes { post(*page(9, 0, "root_pageContent")); HeldIcon.go.countDown() })
    }

    @Test
    fun pageSavesTheStateOfNestedComponentsAtOnce() {
        Player.start()
        post(r(1, 0, "root_pageContent", "VerticalScroll"))
        (Player.bridge.ioComponentView[1] as ViewGroup).addView(object : FrameLayout(Player.activity), IOViewComponent {
            override var currentWidth = 0
            override var currentHeight = 0
            override var jsonViewProperties = JSONObject()
            override fun onSaveInstanceState(v: View, savedInstanceState: Bundle?) { savedInstanceState!!.putString("k", "v") }
        })
        // Saving fragment 1 must reach the nested component and hand it the same Bundle.
        val state = Bundle().also { Player.bridge.ioFragmentDictionary[1]!!.onSaveInstanceState(it) }
        assertEquals("v", state.getString("k"))
    }
}

/** Holds icon decoding until the test lets it go, as a slow file would. */
@Implements(Drawable::class)
class HeldIcon : ShadowDrawable() {
    companion object {
        /**
         * Until the test counts it down, every createFromPath call blocks on await. A
         * CountDownLatch cannot be reset, so after the release every later call returns at once.
         */
        val go = CountDownLatch(1)

        /**
         * Stands in for Drawable.createFromPath while this shadow is configured. The path is
         * ignored and an empty ColorDrawable is returned, so the tab gets a non-null icon.
         */
        @JvmStatic @Implementation
        fun createFromPath(path: String): Drawable = ColorDrawable().also { go.await() }
    }
}
