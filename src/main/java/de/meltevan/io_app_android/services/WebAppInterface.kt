/*
 * Turns batched JSON commands from a web page, received over a WebView JavaScript bridge, into
 * native Android pages, views, dialogs and device actions. jsPostMessage unpacks an array of
 * {identifier, data} entries and hands each one to executeJsCommand, which matches the identifier
 * against the IOWebViewContentController values. Pages are kept in ioFragmentDictionary and
 * component views in ioComponentView, both keyed by the numeric id the page sends. Later modify,
 * remove, page-flow and test commands find their targets through these maps, and a child can only
 * attach if its parentId names an entry that was rendered earlier. Open alerts and action sheets
 * stay in two lists until dismissed, so UI-test commands can find and drive the visible one, and
 * device commands are forwarded to separate service objects.
 */
package de.meltevan.io_app_android.services

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import de.meltevan.io_app_android.MainActivity
import de.meltevan.io_app_android.R
import de.meltevan.io_app_android.interfaces.IOViewComponent
import de.meltevan.io_app_android.interfaces.SubviewsAddable
import de.meltevan.io_app_android.pageFragments.IOBottomSheetFragment
import de.meltevan.io_app_android.pageFragments.IONavigationPageFragment
import de.meltevan.io_app_android.pageFragments.IOPageFragment
import de.meltevan.io_app_android.pageFragments.IOSideMenuPageFragment
import de.meltevan.io_app_android.pageFragments.IOTabContainerFragment
import de.meltevan.io_app_android.services.deviceInterfaces.BluetoothCentral
import de.meltevan.io_app_android.services.deviceInterfaces.BluetoothClassic
import de.meltevan.io_app_android.services.deviceInterfaces.BluetoothPeripheral
import de.meltevan.io_app_android.services.deviceInterfaces.TCPClient
import de.meltevan.io_app_android.services.deviceInterfaces.TCPServer
import de.meltevan.io_app_android.services.deviceInterfaces.UDPCommunication
import de.meltevan.io_app_android.viewComponents.IOBottomSheet
import de.meltevan.io_app_android.viewComponents.IOButton
import de.meltevan.io_app_android.viewComponents.IODateInput
import de.meltevan.io_app_android.viewComponents.IOElement
import de.meltevan.io_app_android.viewComponents.IOEmailInput
import de.meltevan.io_app_android.viewComponents.IOFileInput
import de.meltevan.io_app_android.viewComponents.IOHorizontalStack
import de.meltevan.io_app_android.viewComponents.IOIcon
import de.meltevan.io_app_android.viewComponents.IOImage
import de.meltevan.io_app_android.viewComponents.IOInput
import de.meltevan.io_app_android.viewComponents.IOLabel
import de.meltevan.io_app_android.viewComponents.IOLoadingSpinner
import de.meltevan.io_app_android.viewComponents.IOMapViewer
import de.meltevan.io_app_android.viewComponents.IONavBar
import de.meltevan.io_app_android.viewComponents.IOPDFViewer
import de.meltevan.io_app_android.viewComponents.IOPasswordInput
import de.meltevan.io_app_android.viewComponents.IOQRScanner
import de.meltevan.io_app_android.viewComponents.IOSapionLineChart
import de.meltevan.io_app_android.viewComponents.IOSearchView
import de.meltevan.io_app_android.viewComponents.IOSelectInput
import de.meltevan.io_app_android.viewComponents.IOSimpleTextInput
import de.meltevan.io_app_android.viewComponents.IOSlider
import de.meltevan.io_app_android.viewComponents.IOSpacer
import de.meltevan.io_app_android.viewComponents.IOSwitch
import de.meltevan.io_app_android.viewComponents.IOTimeInput
import de.meltevan.io_app_android.viewComponents.IOTopicInput
import de.meltevan.io_app_android.viewComponents.IOVerticaList
import de.meltevan.io_app_android.viewComponents.IOVerticalScroll
import de.meltevan.io_app_android.viewComponents.IOVerticalStack
import de.meltevan.io_app_android.viewComponents.IOWebview

import kotlin.reflect.KFunction

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every handler casts mContext to MainActivity, so an instance only works when it is built with
 * that activity; any other Context makes those casts throw ClassCastException.
 */
class WebAppInterface(val mContext: Context) {

    /**
     * Page fragments keyed by the id the web page assigned. The render branch adds entries here
     * and nothing in this class removes them, so a later command can still reach a page by its id.
     */
    var ioFragmentDictionary = HashMap<Int, IOPageFragment>()
    /**
     * Views keyed by web id, including a plain page's container view, which is stored under the
     * page's own id. Children, RemoveComponent and the test commands all find their targets here.
     */
    var ioComponentView = HashMap<Int, View>()
    /**
     * Alerts made by ShowAlertMessage. Each one removes itself when dismissed, and inputUserAlert
     * answers the first one in this list that is showing.
     */
    var ioAlertList = arrayListOf<AlertDialog>()
    /**
     * Action sheets together with their selection callables, so a test command can pick an item
     * without touching the screen.
     */
    var ioActionSheetAlertList = arrayListOf<IOActionSheetDataClass>()

    /**
     * onClickListener must accept the chosen item index; inputUserActionSheet casts it to (Int) ->
     * Unit and calls it with that index.
     */
    data class IOActionSheetDataClass(val alertDialog: AlertDialog, val onClickListener: KFunction<*>)


    // Entry point for batched IPC commands sent by the web page
    @JavascriptInterface
    fun jsPostMessage(identifier: String, json: String) {
        // Only IPCMessage envelopes are processed and any other identifier is ignored. Methods
        // marked @JavascriptInterface run on the WebView's bridge thread, not the UI thread, which
        // is why many handlers below post their view work with runOnUiThread.
        if (identifier == IOWebViewContentController.IPCMessage.value) {
            // json must be a JSON array such as
            // [{"identifier":"RenderViewComponent","data":{...}}], or the JSONArray constructor
            // throws and no entry runs. Entries run in array order, so a parent's render command
            // has to come before its children's.
            val data = JSONArray(json)
            for(i in 0 until data.length()){
                // Each entry must be a JSONObject or the cast throws. An entry without a "data"
                // object yields null here, and executeJsCommand's non-null parameter then throws.
                val method = (data.get(i) as JSONObject).optString("identifier")
                val commandProperties = (data.get(i) as JSONObject).optJSONObject("data")
                executeJsCommand(method, commandProperties)
            }
        }
    }


    /**
     * Compares identifier with each IOWebViewContentController value in turn; an unknown
     * identifier falls through every branch and does nothing. A return inside a branch ends only
     * this command, and the batch loop in jsPostMessage goes on with the next entry. Most branches
     * read "id" with optInt, which gives 0 when the key is missing.
     */
    fun executeJsCommand(identifier: String, properties: JSONObject) {

            // Only logged. getString throws JSONException when "id" is missing, unlike the opt
            // readers used elsewhere.
            if (identifier == IOWebViewContentController.ExecuteIOClientDataCommand.value) {
                Log.d(
                    "JSInterface",
                    "1postMessage from js $identifier, ${properties.getString("id")}, $identifier"
                )
            }
            else if (identifier == IOWebViewContentController.RenderViewComponent.value) {
                // id keys both registries and parentId names the page or view this one goes into.
                // Both are 0 when absent.
                val id = properties.optInt("id")
                val name = properties.optString("name")
                val nativeElementIdentifier = properties.optString("nativeElementIdentifier")
                val parentId = properties.optInt("parentId")

                // Names containing "pageContent" become page fragments, and every other name
                // becomes a component view in the else branch below.
                if(name != null && name.contains("pageContent")){

                    // Container pages come in three kinds, picked by substring of name. Each gets
                    // the full properties JSON as the "fragmentViewProperties" argument, from
                    // which it builds itself.
                    if (name.contains("pageContentNavContainer")) {

                        val navigationFragment = IONavigationPageFragment()
                        // Bundle(1) only sets the initial capacity. The properties travel as a
                        // string because a Bundle cannot hold a JSONObject.
                        val bundle = Bundle(1)
                        bundle.putString("fragmentViewProperties", properties.toString())
                        navigationFragment.arguments = bundle
                        // Registered at once, before any transaction, so a child's render command
                        // later in the same batch can find it by parentId.
                        ioFragmentDictionary.put(id, navigationFragment)

                    } else if (name.contains("pageContentSideMenuContainer")) {
                        val sideMenuFragment = IOSideMenuPageFragment()
                        val bundle = Bundle(1)
                        bundle.putString("fragmentViewProperties", properties.toString())
                        sideMenuFragment.arguments = bundle
                        ioFragmentDictionary.put(id, sideMenuFragment)
                    } else if (name.contains("pageContentTabContainer")) {

                        val tabContainerFragment = IOTabContainerFragment()
                        val bundle = Bundle(1)
                        bundle.putString("fragmentViewProperties", properties.toString())
                        tabContainerFragment.arguments = bundle
                        ioFragmentDictionary.put(id, tabContainerFragment)

                    } else {//Fragment rendering
                        //Fragment creation
                        val pageFragment = IOPageFragment()
                        val bundle = Bundle(1)
                        bundle.putString("fragmentViewProperties", properties.toString())
                        pageFragment.arguments = bundle

                        ioFragmentDictionary.put(id, pageFragment)

                        Log.d("BSFFF", "creating a fragment --- $nativeElementIdentifier")

                        // A container view is made only when the page names a native element. If
                        // createView returns null for an unknown identifier, the command returns
                        // here: the fragment stays registered but is neither shown nor pushed.
                        if (!nativeElementIdentifier.isNullOrEmpty()) {

                            val container = createView(properties) ?: return
                            // The same id now keys both maps. When a child names this id as
                            // parentId, the render branch checks the fragment entry before the
                            // view entry.
                            ioComponentView.put(id, container)
                            val ioComponent = ioComponentView[id]

                            if(ioComponent != null){

                                val ioFragment = ioFragmentDictionary[id]
                                // The fragment shows this view as its content.
                                ioFragment?.setContainerView(ioComponent)

                                if (ioComponent is IOViewComponent) {
                                    ioComponent.configureView(
                                        ioComponent,
                                        properties
                                    )
                                }
                            }
                        }
                    }

                    Log.d("NewPage", "name ==== $name")

                    // The name prefix decides where the page goes: "root" replaces the activity's
                    // main container, "pageContentModalContainer" opens a bottom sheet, and any
                    // other name is pushed into its parent page.
                    if (name.startsWith("root")) {

                        // The fade animations must be set before replace so that they apply to it.
                        // commit schedules the change on the main thread instead of running it at
                        // once.
                        val transaction =
                            (mContext as MainActivity).supportFragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.fadein, R.anim.fadeout)
                        transaction.replace(
                            (mContext as MainActivity).mainContainer.id,
                            ioFragmentDictionary[id]!!
                        )
                            .commit()

                    } else if (name.startsWith("pageContentModalContainer")) {

                        // modalPageHeight in customProps sets the sheet height. pageHeight is null
                        // when customProps is missing and 0 when only the key is missing.
                        val bodyCustomProperties =
                            properties.optJSONObject("customProps")
                        var pageHeight = bodyCustomProperties?.optInt("modalPageHeight")

                        val dialog = IOBottomSheetFragment(pageHeight)

                        // The sheet is shown first under the tag "modal_container_fragment", and
                        // then the page fragment is placed inside it with replaceFragment.
                        dialog.show(
                            (mContext as MainActivity).supportFragmentManager,
                            "modal_container_fragment"
                        )
                        Log.d("BSFFF", "before add $id")
                        dialog.replaceFragment(ioFragmentDictionary[id]!!)

                    } else {

                        // If parentId is not a registered page, for example 0 from a command
                        // without one, the first fragment in the activity's manager is used
                        // instead. as? gives null when that fragment is not an IOPageFragment, and
                        // fragments[0] throws when no fragment is attached.
                        var pageFragment = ioFragmentDictionary[parentId]
                        if (pageFragment == null){
                            pageFragment = (mContext as MainActivity).supportFragmentManager.fragments[0] as? IOPageFragment
                        }

                        // All the container types are IOPageFragment subtypes, since they are
                        // stored in a map of that type. They must be tested before the last
                        // branch, which would otherwise catch them all as plain pages.
                        if (pageFragment is IOSideMenuPageFragment) {
                            // In a side-menu container, names containing "pageContentSideMenu" go
                            // to the drawer side and all other names go to the main page.
                            if(name.contains("pageContentSideMenu")){
                                pageFragment.pushSidePage(ioFragmentDictionary[id]!!)
                            } else {
                                pageFragment.pushMainPage(ioFragmentDictionary[id]!!)
                            }
                        } else if (pageFragment is IONavigationPageFragment) {
                            pageFragment.push(ioFragmentDictionary[id]!!)

                            // After the push, this walks up parentFragment links to find an
                            // enclosing side menu, for example a navigation stack inside a
                            // drawer's main page, and closes that drawer on the UI thread. At the
                            // top, parentFragment is null and the walk ends without closing
                            // anything.
                            var currentFragment: Fragment? = pageFragment
                            while (
                                currentFragment != null
                                && currentFragment !is IOSideMenuPageFragment
                            ) {
                                currentFragment = currentFragment.parentFragment
                            }
                            if (currentFragment != null
                                && currentFragment is IOSideMenuPageFragment){

                                (mContext as MainActivity).runOnUiThread(
                                    CloseDrawerRunnable(currentFragment)
                                )
                            }

                        } else if (pageFragment is IOTabContainerFragment) {
                            // The tab container also receives the page's properties along with the
                            // page.
                            pageFragment.addTabPage(ioFragmentDictionary[id]!!, properties)
                        } else if (pageFragment is IOPageFragment) {
                            pageFragment.pushFragment(ioFragmentDictionary[id]!!)
                        }
                    }

                }
                else {
                    // Component views. An unknown nativeElementIdentifier makes createView return
                    // null, and the command ends without registering anything.
                    val createdView =
                        createView(properties) ?: return
                    ioComponentView.put(id, createdView)

                    val newView = ioComponentView[id]
                    // The view starts with 0-by-0 layout params until it is attached and
                    // configured.
                    newView?.setLayoutParams(ViewGroup.LayoutParams(0, 0))
                    // The Android view id is set to the web id. getScreenVisibility relies on this
                    // when it calls findViewById with the web element id.
                    ioComponentView[id]!!.id = id

                    // A spinner is not inserted as a child. showSpinner receives the parent view
                    // instead, which is null when parentId names no registered view.
                    if (ioComponentView[id] is IOLoadingSpinner) {
                        (ioComponentView[id] as IOLoadingSpinner).showSpinner(
                            ioComponentView[parentId]
                        )
                    } else if (ioFragmentDictionary.containsKey(parentId)
                        && ioFragmentDictionary[parentId] is SubviewsAddable
                    ) {

                        val currentView = ioComponentView[id] ?: return

                        val pageSubviews =
                            ioFragmentDictionary[parentId] as SubviewsAddable

                        // The view is pushed into the page before it is configured. The as? cast
                        // skips configuration for views that are not IOViewComponent.
                        pageSubviews.pushView(currentView)
                        (currentView as? IOViewComponent)?.configureView(currentView, properties)

                    } else if (ioComponentView.containsKey(parentId)
                        && ioComponentView[parentId] is SubviewsAddable
                    ) {

                        // The parent is read now, but the lookups of ioComponentView[id] inside
                        // the Runnable read the map again when it runs on the UI thread.
                        val parent = ioComponentView[parentId]

                        (mContext as MainActivity).runOnUiThread(object : Runnable {
                            override fun run() {

                                // Each step has its own try, so a failing pushView still lets
                                // configuration run. Errors from either step are only logged.
                                if (parent is SubviewsAddable) {

                                    try {
                                        parent.pushView(ioComponentView[id]!!)
                                    } catch (e: Exception) {
                                        Log.e("JSInterface", "error in pushView1 $e")
                                    }
                                }
                                // This check runs after pushView, so parent reflects where
                                // pushView placed the view. Configuration is skipped when that
                                // parent is an IOElement.
                                if (
                                    ioComponentView[id] is IOViewComponent
                                    && ioComponentView[id]?.parent !is IOElement
                                ) {
                                    try {

                                        (ioComponentView[id] as IOViewComponent).configureView(
                                            ioComponentView[id]!!,
                                            properties
                                        )
                                    } catch (e: Exception) {
                                        Log.e("JSInterface", "error in pushView2 $e")
                                    }
                                } else  {
                                    Log.d("IOElement", "parent is ioele");
                                }
                            }
                        })

                    } else {
                        Log.d("BSFFF", "Subview not addable $parentId $id")
                        Log.d(
                            "Refactor0.6",
                            "ELSE TODO : Handle this else - Adding subview not possible"
                        )
                    }
                }

            }
            else if (identifier == IOWebViewContentController.ModifyComponents.value
            ) {
                // The view is reconfigured with the new properties on the UI thread. An unknown
                // id, or a view that is not an IOViewComponent, is ignored.
                val id = properties.optInt("id")
                val view = ioComponentView[id]
                if (view is IOViewComponent) {
                    (mContext as MainActivity).runOnUiThread(
                        ConfigureViewRunnable(
                            view,
                            properties
                        )
                    )
                }
            } else if (identifier == IOWebViewContentController.PageFlowCommand.value) {
                // Acts only on registered pages. Each tab command needs an IOTabContainerFragment
                // and a "cmdProperties" object; otherwise it is dropped without any reply.
                val id = properties.optInt("id")
                val cmd = properties.optString("cmd") ?: return

                val pageVC: IOPageFragment? = ioFragmentDictionary[id]
                if (pageVC != null) {
                    if (cmd == "switchTab") {

                        if (pageVC is IOTabContainerFragment) {

                            val cmdProperties = properties.optJSONObject("cmdProperties") ?: return
                            // tabIndex is 0 when absent, so a command without it passes the first
                            // position.
                            val tabIndex = cmdProperties.optInt("tabIndex")

                            (mContext as MainActivity).runOnUiThread(
                                SelectTabRunnable(
                                    pageVC,
                                    tabIndex
                                )
                            )
                        }

                    } else if (cmd == "showTabBadge") {

                        if (pageVC is IOTabContainerFragment) {

                            val cmdProperties = properties.optJSONObject("cmdProperties") ?: return
                            val tabIndex = cmdProperties.optInt("tabIndex")
                            // Defaults to false when the key is missing.
                            val showEvenIfCurrentPageIsSelected =
                                cmdProperties.optBoolean("showEvenIfCurrentPageIsSelected")

                            (mContext as MainActivity).runOnUiThread(
                                ShowTabBadgeRunnable(
                                    pageVC,
                                    tabIndex,
                                    showEvenIfCurrentPageIsSelected
                                )
                            )
                        }

                    } else if (cmd == "hideTabBadge") {

                        if (pageVC is IOTabContainerFragment) {

                            val cmdProperties = properties.optJSONObject("cmdProperties") ?: return
                            val tabIndex = cmdProperties.optInt("tabIndex")

                            (mContext as MainActivity).runOnUiThread(
                                HideTabBadgeRunnable(
                                    pageVC,
                                    tabIndex
                                )
                            )
                        }


                    }
                } else {
                    System.out.print("view controller not found")
                }
            } else if (identifier == IOWebViewContentController.GoBack.value) {

                // GoBack works only on navigation pages, and all other fragment types ignore it.
                // toRoot is false when absent.
                val id = properties.optInt("id")
                val toRoot = properties.optBoolean("toRoot")

                val view = ioFragmentDictionary[id]

                if (view is IONavigationPageFragment) {
                    view.pop(toRoot)
                }
            } else if (identifier == IOWebViewContentController.OpenUrl.value) {
                // The URL is handed to whatever activity handles ACTION_VIEW for it. If none does,
                // the exception is logged and nothing else happens.
                val url = Uri.parse(properties.optString("url"))
                val intent = Intent(Intent.ACTION_VIEW, url)
                try {
                    (mContext as MainActivity).startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Log.e("JSInterface", "no app opens $url $e")
                }
            } else if (identifier == IOWebViewContentController.OpenApp.value) {
                // The result of getPackageInfo is not used. It serves only as a presence test,
                // because it throws NameNotFoundException for a package that is not installed.
                val packageName = properties.optString("packagename")

                try {
                    (mContext as MainActivity).packageManager.getPackageInfo(packageName, 0);
                    val intent = (mContext as MainActivity).packageManager.getLaunchIntentForPackage(packageName)
                    // a package without a launcher activity has no launch intent
                    if (intent != null) mContext.startActivity(intent)
                } catch (e: PackageManager.NameNotFoundException) {

                    // App not installed: open its store page instead
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("market://details?id=$packageName")
                    mContext.startActivity(intent)
                }

            } else if (identifier == IOWebViewContentController.RemoveComponent.value) {

                // The parent comes from the parentId stored in the view's own jsonViewProperties,
                // not from this command. A view that is not an IOViewComponent has no parent
                // lookup.
                val viewId = properties.optInt("id")
                var viewParentId: Int? = null

                val view = ioComponentView[viewId]

                if(view is IOViewComponent){
                    viewParentId = view.jsonViewProperties?.optInt("parentId")
                }

                // Only a parent that is registered as a view counts. A view whose parent is a page
                // gets null here, so it goes to DestroyViewRunnable instead.
                val parentContainer = viewParentId?.let { ioComponentView[it] }
                
                // Spinners were shown on top of their parent rather than added to it, so they are
                // hidden before the removal below.
                if(view is IOLoadingSpinner){
                    view.hideSpinner()
                }

                // An unknown id does nothing. This branch does not delete the map entry itself.
                if (parentContainer != null && view != null) {
                    (mContext as MainActivity).runOnUiThread(
                        RemoveSubviewRunnable(
                            parentContainer,
                            view
                        )
                    )
                } else if (view != null){
                    (mContext as MainActivity).runOnUiThread(DestroyViewRunnable(view))
                }
            } else if ( identifier == IOWebViewContentController.ShowDebugMenu.value) {
                (mContext as MainActivity).runOnUiThread(object : Runnable {
                    override fun run() {
                        (mContext as MainActivity).showDebugMenu()
                    }
                })
            } else if (identifier == IOWebViewContentController.ShowAlertMessage.value) {
                Log.d(
                    "JSInterface",
                    "5postMessage from js $identifier, $properties, $identifier"
                )

                if(
                    properties.optString("title") == null ||
                    properties.optString("message") == null ||
                    properties.optString("alertId") == null ||
                    properties.optString("viewId") == null
                ){
                    return
                }
                // alertId and viewId are kept as strings and handed to both button listeners
                // together with this interface.
                val title = properties.optString("title")
                val alertMessage = properties.optString("message")
                val alertId = properties.optString("alertId")
                val viewId = properties.optString("viewId")

                val strOkButton = properties.optString("okMessage")
                val strCancelButton = properties.optString("cancelMessage")

                // Button labels fall back to "Ok" and "Cancel". An empty okMessage or
                // cancelMessage also keeps the default, so okMessage "" still shows "Ok".
                var okButton = "Ok"
                var cancelButton = "Cancel"

                if(strOkButton.isNullOrEmpty() == false){
                    okButton = strOkButton
                }
                if(strCancelButton.isNullOrEmpty() == false){
                    cancelButton = strCancelButton
                }
                // The custom title view uses 36 px padding (setPadding takes pixels), 18 sp text
                // (setTextSize(float) uses sp) and black text instead of the theme's title style.
                val titleTextView = TextView(mContext)
                titleTextView.setPadding(36, 36, 36, 36)
                titleTextView.setTextSize(18f)
                titleTextView.setTextColor(Color.BLACK)

                titleTextView.text = title

                var positiveButtonListener = AlertOkClickListener(this, viewId, alertId)
                var negativeButtonListener = AlertCancelClickListener(this, viewId, alertId)

                val alert = AlertDialog.Builder(mContext)
                    .setCustomTitle(titleTextView)
                    .setMessage(alertMessage)
                    .setPositiveButton(okButton, positiveButtonListener)
                    .setNegativeButton(cancelButton, negativeButtonListener)
                    .create()

                // Dismissal by a button press, a cancel or an explicit dismiss removes the dialog
                // from ioAlertList, so inputUserAlert only finds alerts that are still open.
                alert.setOnDismissListener(object : DialogInterface.OnDismissListener {
                    override fun onDismiss(dialog: DialogInterface?) {
                        if (dialog != null && ioAlertList.contains(dialog)) {
                            ioAlertList.remove(dialog)
                        }
                    }
                })
                // Added before show so that it can be found as soon as it appears.
                ioAlertList.add(alert)
                alert.show()
            } else if (identifier == IOWebViewContentController.ShowActionSheet.value) {
                Log.d(
                    "JSInterface",
                    "ShowActionSheet from js $identifier, $properties, $identifier"
                )

                val title = properties.optString("title")
                val alertMessage = properties.optString("message")
                val actionList = properties.optJSONArray("actions")
                if (
                    title == null || alertMessage == null || actionList == null
                    || properties.optString("alertId") == null
                    || properties.optString("viewId") == null
                ) {
                    return
                }
                val alertId = properties.optString("alertId")
                val viewId = properties.optString("viewId")

                // Titles and ids are built as parallel lists, so row i of the dialog maps to
                // actionIdList[i]. For example, actions [{"actionTitle":"Delete","actionId":"d"}]
                // shows one row whose index 0 selects "d". Every action must be a JSONObject or
                // the cast throws, and missing fields become empty strings.
                val actionTitleList = arrayListOf<String>()
                val actionIdList = arrayListOf<String>()
                for (i in 0 until actionList.length()) {
                    val actionTitle = (actionList.get(i) as JSONObject).optString("actionTitle")
                    val actionId = (actionList.get(i) as JSONObject).optString("actionId")
                    Log.d("JSInterface", "actionId actuib $actionId \$#==. $actionTitle")
                    actionIdList.add(actionId)
                    actionTitleList.add(actionTitle)
                }
                Log.d(
                    "JSInterface",
                    "actionTitleList.toTypedArray() from js $actionTitleList ${actionTitleList.toTypedArray()}"
                )

                // The same listener instance is wrapped twice: once for the dialog's item clicks
                // and once as the callable stored for inputUserActionSheet.
                val actionsListener = ActionSheetSelectionListener(this, viewId, alertId, actionIdList)
                val titleTextView = TextView(mContext)
                titleTextView.setPadding(36, 36, 36, 36)
                titleTextView.setTextSize(18f)
                titleTextView.setTextColor(Color.BLACK)
                // Unlike an alert, the action sheet puts the message, not the title, in its header
                // view.
                titleTextView.text = alertMessage
                val alert = AlertDialog.Builder(mContext)
                    .setCustomTitle(titleTextView)
                    .setItems(actionTitleList.toTypedArray(), ActionSheetAlertListener(actionsListener))
                    .create()

                val actionSheetCallback = ActionSheetSelectionReference(actionsListener)
                val alertDataClass = IOActionSheetDataClass(alertDialog = alert, onClickListener = actionSheetCallback)
                ioActionSheetAlertList.add(alertDataClass)

                alert.setOnDismissListener(object : DialogInterface.OnDismissListener {
                    override fun onDismiss(dialog: DialogInterface?) {
                        // The entry is found by matching the dialog captured by this command and
                        // is removed on dismiss, so closed sheets are never driven by tests.
                        val actionSheetEntry = ioActionSheetAlertList.find { item ->
                            item.alertDialog == alert
                        }
                        if(actionSheetEntry != null){
                            ioActionSheetAlertList.remove(actionSheetEntry)
                        }
                    }
                })

                alert.show()

                Log.d("IOAppUITest", "showing action sheet ${alert.findViewById<LinearLayout>(R.id.buttons)}")

            } else if (identifier == IOWebViewContentController.IOAppUITest.value) {
                // All UI-test commands go through executeTestMethod.
                executeTestMethod(properties)
            } else if (identifier == IOWebViewContentController.BluetoothCentral.value) {
                // The Bluetooth services need API 21 (LOLLIPOP). Older devices get an immediate
                // IncompatibleSDK error sent to the JS callback named by the command's
                // "callbackId".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BluetoothCentral.executeCommand(mContext, properties)
                } else {
                    val callbackId = properties.optString("callbackId");
                    val result = JSONObject()
                    result.put("error", "IncompatibleSDK")
                    result.put(
                        "errorMessage",
                        "Minimum required android version is 21. Current version is ${Build.VERSION.SDK_INT}"
                    )
                    JSInterface.callJSCallback(callbackId, result)
                }
            } else if (identifier == IOWebViewContentController.BluetoothPeripheral.value) {
                // Same API 21 gate and error reply as the central role.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BluetoothPeripheral.executeCommand(mContext, properties)
                } else {
                    val callbackId = properties.optString("callbackId");
                    val result = JSONObject()
                    result.put("error", "IncompatibleSDK")
                    result.put(
                        "errorMessage",
                        "Minimum required android version is 21. Current version is ${Build.VERSION.SDK_INT}"
                    )
                    JSInterface.callJSCallback(callbackId, result)
                }
            } else if (identifier == IOWebViewContentController.BluetoothClassic.value) {
                // Same API 21 gate and error reply as the two BLE roles.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BluetoothClassic.executeCommand(mContext, properties)
                } else {
                    val callbackId = properties.optString("callbackId");
                    val result = JSONObject()
                    result.put("error", "IncompatibleSDK")
                    result.put(
                        "errorMessage",
                        "Minimum required android version is 21. Current version is ${Build.VERSION.SDK_INT}"
                    )
                    JSInterface.callJSCallback(callbackId, result)
                }
            } else if (identifier == IOWebViewContentController.UDPCommunication.value) {
                // The network, location and push services receive the command without any version
                // gate.
                UDPCommunication.executeCommand(mContext, properties)
            } else if (identifier == IOWebViewContentController.TCPClient.value) {
                TCPClient.executeCommand(mContext, properties)
            } else if (identifier == IOWebViewContentController.LocationServices.value) {
                LocationServices.executeCommand(mContext, properties)
            } else if (identifier == IOWebViewContentController.TCPServer.value) {
                TCPServer.executeCommand(mContext, properties)
            } else if (identifier == IOWebViewContentController.PushNotificationService.value) {
                PushNotificationService.executeCommand(mContext, properties)
            }
        }


    /**
     * Wire names of the commands. Each value equals its constant's name, and incoming identifiers
     * must match it exactly, including case.
     */
    enum class IOWebViewContentController(val value: String) {
        ModifyComponents("ModifyComponents"),
        PageFlowCommand("PageFlowCommand"),
        RenderViewComponent("RenderViewComponent"),
        ShowAlertMessage("ShowAlertMessage"),
        ShowActionSheet("ShowActionSheet"),
        GoBack("GoBack"),
        OpenUrl("OpenUrl"),
        OpenApp("OpenApp"),
        ExecuteIOClientDataCommand("ExecuteIOClientDataCommand"),
        RemoveComponent("RemoveComponent"),
        ShowDebugMenu("ShowDebugMenu"),
        BluetoothCentral("BluetoothCentral"),
        BluetoothPeripheral("BluetoothPeripheral"),
        BluetoothClassic("BluetoothClassic"),
        UDPCommunication("UDPCommunication"),
        TCPClient("TCPClient"),
        TCPServer("TCPServer"),
        PushNotificationService("PushNotificationService"),
        LocationServices("LocationServices"),
        /**
         * The envelope identifier checked by jsPostMessage. executeJsCommand has no branch for it.
         */
        IPCMessage("IPCMessage"),
        IOAppUITest("IOAppUITest")
        }

    /**
     * Builds a new component view for a nativeElementIdentifier, passing it the full properties.
     * Several identifiers share one class: "Title", "Label", "Headline" and "Text" all give
     * IOLabel, and "Filler" and "Spacer" give IOSpacer. Any other identifier, including a missing
     * one, is logged and returns null, which makes the render branch end the command.
     */
    fun createView(viewProperties: JSONObject): View? {
        val nativeElementIdentifier = viewProperties.optString("nativeElementIdentifier")
        if (nativeElementIdentifier == "VerticalStack") {
            return IOVerticalStack(mContext, viewProperties)
        } else if (nativeElementIdentifier == "Element") {
            return IOElement(mContext, viewProperties)
        } else if (nativeElementIdentifier == "QueryList") {
            return IOVerticaList(mContext, viewProperties)
        } else if (nativeElementIdentifier == "LabeledItem") {
            return IOVerticalStack(mContext, viewProperties) //TODO: implement labeled item
        } else if (nativeElementIdentifier == "Title") {
            return IOLabel(mContext, viewProperties)
        } else if (nativeElementIdentifier == "Label") {
            return IOLabel(mContext, viewProperties)
        } else if (nativeElementIdentifier == "Headline") {
            return IOLabel(mContext, viewProperties)
        } else if (nativeElementIdentifier == "Text") {
            return IOLabel(mContext, viewProperties)
        } else if (nativeElementIdentifier == "Filler") {
            return IOSpacer(mContext, viewProperties)
        } else if (nativeElementIdentifier == "Spacer") {
            return IOSpacer(mContext, viewProperties)
        } else if (nativeElementIdentifier == "Button") {
            return IOButton(mContext, viewProperties)
        } else if (nativeElementIdentifier == "TextInput") {
            return IOInput(mContext, viewProperties)
        } else if (nativeElementIdentifier == "SimpleTextInput") {
            return IOSimpleTextInput(mContext, viewProperties)
        } else if (nativeElementIdentifier == "EmailInput") {
            return IOEmailInput(mContext, viewProperties)
        } else if (nativeElementIdentifier == "HorizontalStack") {
            return IOHorizontalStack(mContext, viewProperties)
        } else if (nativeElementIdentifier == "Icon") {
            return IOIcon(mContext, viewProperties)
        } else if (nativeElementIdentifier == "Image") {
            return IOImage(mContext, viewProperties)
        } else if (nativeElementIdentifier == "PasswordInput") {
            return IOPasswordInput(mContext, viewProperties)
        } else if (nativeElementIdentifier == "NavBar") {
            return IONavBar(mContext, viewProperties)
        } else if (nativeElementIdentifier == "VerticalScroll") {
            return IOVerticalScroll( mContext, viewProperties)
        } else if (nativeElementIdentifier == "FileInput") {
            return IOFileInput(mContext, viewProperties)
        } else if (nativeElementIdentifier == "QRScanner") {
            return IOQRScanner( mContext, viewProperties)
        } else if (nativeElementIdentifier == "Slider") {
            return IOSlider( mContext, viewProperties)
        } else if (nativeElementIdentifier == "TopicInput") {
            return IOTopicInput( mContext, viewProperties)
        } else if (nativeElementIdentifier == "LoadingSpinner") {
            return IOLoadingSpinner( mContext, viewProperties)
        } else if (nativeElementIdentifier == "SearchBar") {
            return IOSearchView( mContext, viewProperties)
        } else if (nativeElementIdentifier == "Switch") {
            return IOSwitch( mContext, viewProperties)
        } else if (nativeElementIdentifier == "TimeInput") {
            return IOTimeInput( mContext, viewProperties)
        } else if (nativeElementIdentifier == "DateInput") {
            return IODateInput( mContext, viewProperties)
        } else if (nativeElementIdentifier == "SelectInput") {
            return IOSelectInput( mContext, viewProperties)
        } else if (nativeElementIdentifier == "BottomSheet") {
            return IOBottomSheet( mContext, viewProperties)
        } else if (nativeElementIdentifier == "Webview") {
            return IOWebview( mContext, viewProperties)
        } else if (nativeElementIdentifier == "PdfView") {
            return IOPDFViewer( mContext, viewProperties)
        } else if (nativeElementIdentifier == "SapionLineChart") {
            return IOSapionLineChart( mContext, viewProperties)
        } else if (nativeElementIdentifier == "MapViewer") {
            return IOMapViewer( mContext, viewProperties)
        }
        Log.d("VC", "Component not found $nativeElementIdentifier")
        return null
    }

    private fun getParentFragment(v: View?): IOPageFragment? {
        if (v == null || v !is IOViewComponent) {
            return null
        }
        val parentId = v.jsonViewProperties.optInt("parentId")



        return if (ioFragmentDictionary.containsKey(parentId)) {
            ioFragmentDictionary[parentId]
        } else getParentFragment(ioComponentView[parentId])
    }


    /**
     * Drives the UI for automated tests from commands the page sends. Each branch that finishes
     * normally replies once through JSInterface.callJSCallback: with an error object, a result, or
     * an empty object at the end. Only a missing or empty "method" returns with no reply.
     */
    private fun executeTestMethod(message: JSONObject) {
        val method = message.optString("method")

        if (method.isNullOrEmpty()) {
            return
        }

        // callbackId is read as a number but sent back as a string. A missing one becomes 0 and
        // the reply goes to "0".
        val callbackId = message.optInt("callbackId")
        // elementId is -1 when the key is absent, so view below is null unless something is
        // registered under -1.
        val elementId = if(message.opt("elementId") != null){
            message.optInt("elementId")
        } else {
            -1
        }

        // Only positive ids are checked. For example, elementId 12 with no registered view answers
        // ElementDoesNotExist right away, while 0 or -1 go on to the command.
        if(elementId > 0 && ioComponentView.containsKey(elementId) == false) {
            val result = JSONObject()
                .put("error", "ElementDoesNotExist")
                .put("message", "Element with id ($elementId) does not exist. ")
            JSInterface.callJSCallback(callbackId.toString(), result)
            return
        }

        val view = ioComponentView[elementId]

        // The screen size in pixels serves the on-screen tests in the tab search and in
        // getScreenVisibility.
        val metrics = DisplayMetrics()
        (mContext as MainActivity).windowManager.defaultDisplay.getMetrics(metrics)
        val height = metrics.heightPixels
        val width = metrics.widthPixels

        when (method) {
            "inputUserAlert" -> {
                // Takes the first showing alert in creation order, so with two alerts open the
                // older one is answered.
                var alertDialog: AlertDialog? = null
                for (alert in ioAlertList) {
                    if(alert.isShowing){
                        alertDialog = alert
                        break
                    }
                }

                val selection = message.optString("selection")

                var result = JSONObject()
                if(alertDialog != null) {
                    var button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)

                    // Any selection other than "positive", including a missing one, presses the
                    // negative button.
                    if(selection == "positive"){
                        button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    }

                    // getButton returns null when the dialog has no such button, which is reported
                    // as NoUserAlertOptionAvailable.
                    if(button == null){
                        result.put("error", "NoUserAlertOptionAvailable")
                            .put(
                                "message",
                                "$selection option not available for alert with message"
                            )
                    } else {
                        // performClick runs the listener attached to that button.
                        button.performClick()
                    }
                    // Dismissed explicitly on both paths, so the dismiss listener also removes the
                    // alert from ioAlertList.
                    alertDialog.dismiss()
                } else {
                    result.put("error", "NoUserAlertVisible")
                }

                Log.d("IOAppUITest", "inputUserAlert $result")

                JSInterface.callJSCallback(callbackId.toString(), result)
                return
            }
            "inputUserActionSheet" -> {
                var ioAlertDataClass: IOActionSheetDataClass? = null
                for (alert in ioActionSheetAlertList) {
                    if(alert.alertDialog.isShowing){
                        ioAlertDataClass = alert
                        break
                    }
                }

                // index is 0 when absent, which selects the first row.
                val index = message.optInt("index")

                var result = JSONObject()
                if(ioAlertDataClass != null && ioAlertDataClass.alertDialog.isShowing) {

                    // Checked against the dialog's list rows. With 3 actions, count-1 is 2, so
                    // index 3 answers UserActionSheetIndexOutOfRange.
                    if(ioAlertDataClass.alertDialog.listView.count-1 < index){
                        result.put("error", "UserActionSheetIndexOutOfRange")
                            .put(
                                "message",
                                "Available Options ${ioAlertDataClass.alertDialog.listView.count}. Selected index: $index"
                            )
                    } else {
                        // The stored callable is called with the index instead of clicking a row,
                        // and then the sheet is dismissed in either case.
                        val action = ioAlertDataClass.onClickListener as (index: Int) -> Unit
                        action(index)
                    }
                    ioAlertDataClass.alertDialog.dismiss()
                } else {
                    result.put("error", "NoUserActionSheetVisible")
                }

                Log.d("IOAppUITest", "inputUserActionSheet $result")

                JSInterface.callJSCallback(callbackId.toString(), result)
                return
            }
            "click" -> {
                (mContext as MainActivity).runOnUiThread(
                    SimulateTapRunnable(
                        message,
                        view
                    )
                )
            }
            "clickGlobal" -> {
                // Fakes a tap at raw window coordinates in pixels. The down event carries downTime
                // T and eventTime T+100 ms; the up event carries T+100 and T+200 ms. Both are
                // dispatched straight to the activity on the UI thread.
                val globalX = message.optInt("x")
                val globalY = message.optInt("y")

                val downTime = SystemClock.uptimeMillis()
                var eventTime = SystemClock.uptimeMillis()+100
                val endTime = eventTime+100

                Log.d("IOAppUITest", "clickGlobal at $globalX, $globalY")

                (mContext as MainActivity).runOnUiThread(object : Runnable {
                    override fun run() {
                        var event = MotionEvent.obtain(
                            downTime,
                            eventTime,
                            MotionEvent.ACTION_DOWN,
                            globalX.toFloat(),
                            globalY.toFloat(),
                            0
                        )
                        // Marks the event as coming from a touchscreen, so views that check the
                        // input source handle it like a finger tap.
                        event.setSource(InputDevice.SOURCE_TOUCHSCREEN)
                        (mContext as MainActivity).dispatchTouchEvent(event)

                       event = MotionEvent.obtain(
                            eventTime,
                            endTime,
                            MotionEvent.ACTION_UP,
                            globalX.toFloat(),
                            globalY.toFloat(),
                            0
                        )
                        event.setSource(InputDevice.SOURCE_TOUCHSCREEN)
                        (mContext as MainActivity).dispatchTouchEvent(event)
                    }
                })

            }
            "navToRoot" -> {
                (mContext as MainActivity).runOnUiThread(object : Runnable {
                    override fun run() {

                        // Calls onBackPressed on the first attached page fragment until it returns
                        // false, i.e. until that fragment reports nothing left to go back from.
                        // The cast throws if that fragment is not an IOPageFragment.
                        var fragmentBack = false
                        do {
                            fragmentBack = ((mContext as MainActivity).supportFragmentManager.fragments[0] as IOPageFragment).onBackPressed()

                            Log.d("IOAppUITest", "navToRoot fragmentBack: ${fragmentBack}")

                        } while (fragmentBack)

                        Log.d("IOAppUITest", "navToRoot backstack: ${(mContext as MainActivity).supportFragmentManager.fragments.size}, ${(mContext as MainActivity).supportFragmentManager.backStackEntryCount}")

                    }
                })
            }
            "switchToTabIndex", "switchToTabIcon" -> {
                // index is 0 when absent. switchToTabIcon replaces it below.
                var index = message.optInt("index")
                val ignoreIfSelected = message.optBoolean("ignoreIfSelected")

                var onTabFrag: IOTabContainerFragment? = null

                // Pick the first tab container that is currently on screen
                for (entry in ioFragmentDictionary) {
                    val vc = entry.value
                    if (vc is IOTabContainerFragment){
                        // A container counts as on screen when the top-left corner of its view
                        // lies inside the display. For example, x=0, y=210 on a 1080-by-2340
                        // screen passes, while one moved off to x=-1080 is skipped. Containers
                        // whose view does not exist yet are skipped too.
                        var loc = IntArray(2)
                        if(vc.view == null) continue

                        vc.view!!.getLocationOnScreen(loc)

                        if(loc[0] >= 0
                            &&
                            loc[1] >= 0
                            &&
                            loc[0] < width
                            &&
                            loc[1] < height
                        ){
                            onTabFrag = vc
                            break
                        }
                    }
                }

                Log.d("IOAppUITest", "switchToTabIndex, params: ---- $onTabFrag")

                val result = JSONObject()
                if(onTabFrag == null){
                    result.put("error","NoTabOnScreen")
                    JSInterface.callJSCallback(callbackId.toString(), result)
                    return
                }
                // For switchToTabIcon, the index becomes the first tab in PageProperties.Tabs
                // whose iconName equals the message's iconName. No match, or no Tabs array, gives
                // -1.
                if (method == "switchToTabIcon") {
                    val tabs = onTabFrag.fragmentViewProperties.optJSONObject("PageProperties")?.optJSONArray("Tabs")
                    index = (0 until (tabs?.length() ?: 0)).firstOrNull { tabs!!.getJSONObject(it).optString("iconName") == message.optString("iconName") } ?: -1
                }

                // runOnUiThread only queues the Runnable when called from the bridge thread. The
                // success reply therefore goes out before the tab changes, and exceptions thrown
                // inside SelectTestTabRunnable do not reach this catch.
                try {
                    (mContext as MainActivity).runOnUiThread(
                        SelectTestTabRunnable(
                            onTabFrag,
                            index
                        )
                    )
                    JSInterface.callJSCallback(callbackId.toString(), JSONObject())
                } catch (e: Exception){
                    result.put("error", "FailedToSwitchTab")
                    JSInterface.callJSCallback(callbackId.toString(), result)
                }
                return
            }
            "uploadDebugSnapshot" -> {
                // The comment is passed along with the flag true to queueSnapshotUpload on the UI
                // thread.
                val comment = message.optString("comment")
                (mContext as MainActivity).runOnUiThread(object : Runnable {
                    override fun run() {
                        (mContext as MainActivity).queueSnapshotUpload(true, comment)
                    }
                })
            }
            "scroll" -> {

                val xStart = message.opt("xStart")
                val yStart = message.opt("yStart")
                // The offsets and the duration default to 0. Views other than the two scrollable
                // types below ignore the command.
                val xOffset = message.optInt("xOffset")
                val yOffset = message.optInt("yOffset")
                val duration = message.optInt("duration")

                // Offsets are a finger's: a swipe up (negative yOffset) scrolls the content down.
                if(view is IOVerticalScroll){
                    (mContext as MainActivity).runOnUiThread { view.smoothScrollBy(-xOffset, -yOffset) }
                } else if(view is IOVerticaList) {
                    (mContext as MainActivity).runOnUiThread { view.smoothScrollBy(-yOffset, duration) }
                }
            }
            "closeBurgerMenu" -> {
                (mContext as MainActivity).runOnUiThread(object : Runnable {
                    // Closes the drawer that slides in from the left edge. openBurgerMenu opens
                    // the same drawer.
                    override fun run() {
                        (mContext as MainActivity).findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.LEFT)
                    }
                })
            }
            "openBurgerMenu" -> {
                (mContext as MainActivity).runOnUiThread(object : Runnable {
                    override fun run() {
                        (mContext as MainActivity).findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.LEFT)
                    }
                })
            }
            "navGoBack" -> {

                (mContext as MainActivity).runOnUiThread(object : Runnable {
                    // Behaves exactly like the user pressing back in the activity.
                    override fun run() {
                        (mContext as MainActivity).onBackPressed()
                    }
                })
            }
            "ignoreIfRoot" -> {

                (mContext as MainActivity).runOnUiThread(object : Runnable {
                    override fun run() {
                        (mContext as MainActivity).onBackPressed()
                    }
                })
            }
            "beforeTestStart" -> {
                // Real touches stop reaching the window, while dispatchTouchEvent calls from
                // clickGlobal still reach the activity directly. The screen is kept on and shake
                // detection is stopped for the test run.
                Log.d("IOAppUITest", "before test start")

                (mContext as MainActivity).runOnUiThread(object : Runnable {
                    override fun run() {

                        ((mContext as MainActivity).window).setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        )

                        ((mContext as MainActivity).window).addFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        )

                        (mContext as MainActivity).sensorManager!!.unregisterListener((mContext as MainActivity).shakeDetector)
                    }
                })
            }
            "beforeTestFinish" -> {

                // Undoes beforeTestStart: touches come through again, the screen may sleep, and
                // the shake detector is registered again. Without this call the window stays
                // untouchable.
                Log.d("IOAppUITest", "before test finish")

                (mContext as MainActivity).runOnUiThread(object : Runnable {
                    override fun run() {

                        ((mContext as MainActivity).window).clearFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        )

                        ((mContext as MainActivity).window).clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        )

                        (mContext as MainActivity).sensorManager!!.registerListener((mContext as MainActivity).shakeDetector, (mContext as MainActivity).sensorAcceleromenter, SensorManager.SENSOR_DELAY_UI)
                    }
                })
            }
            "inputEnterText" -> {

                // text defaults to empty. view is null when no element was named, and the Runnable
                // receives it as it is.
                val text = message.optString("text")
                (mContext as MainActivity).runOnUiThread(
                    SetInputTextRunnable(
                        view,
                        text
                    )
                )
            }
            "getScreenVisibility" -> {
                // Finds the view through the activity's hierarchy by its Android id, which the
                // render branch set to the web id. This local view shadows the one looked up
                // earlier.
                val location = IntArray(2)

                val view = (mContext as MainActivity).findViewById<View>(elementId)

                // Stays at -1 when no view is found, so the bounds test below fails.
                var x = -1
                var y = -1

                if(view != null) {
                    view.getLocationOnScreen(location)
                    x = location[0]
                    y = location[1]
                }

                val result = JSONObject()

                // Same top-left-inside-display rule as the tab search. A missing view, or one at
                // x=-1, answers viewOutOfVisibleBound instead of coordinates.
                if(x >= 0
                    &&
                    y >= 0
                    &&
                    x < width
                    &&
                    y < height
                ) {
                    result.put("viewGlobalX", x)
                        .put("viewGlobalY", y)
                } else {
                    result.put("viewOutOfVisibleBound", true)
                }
                JSInterface.callJSCallback(callbackId.toString(), result)
                return
            }
        }

        // Commands that only post UI work reply here right away, so the callback can arrive before
        // that work has run on the UI thread.
        JSInterface.callJSCallback(callbackId.toString(), JSONObject())
    }
}
