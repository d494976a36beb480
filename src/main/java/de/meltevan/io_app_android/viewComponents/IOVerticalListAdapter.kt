/*
 * Serves a list of ready-made views as the rows of a ListView. getView returns the stored view
 * itself and never reuses convertView. pushView places each view at a position taken from its JSON
 * "addAtIndex".
 */
package de.meltevan.io_app_android.viewComponents

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import de.meltevan.io_app_android.interfaces.IOViewComponent

class IOVerticalListAdapter: BaseAdapter()   {
    var listItems = arrayListOf<View>()

    override fun getItem(position: Int): Any? {
        TODO("not implemented")
    }

    override fun getCount(): Int {
        return listItems.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return listItems[position]
    }

    override fun getItemId(position: Int): Long {
        // The row id is the view's own Android id.
        return listItems[position].id.toLong()
    }

    fun pushView(view: View) {
        val addAtIndex = (view as IOViewComponent).jsonViewProperties.optInt("addAtIndex")

        // addAtIndex counts from the end of the list
        if (addAtIndex != -1) {
            // With 5 items, an addAtIndex of 2 inserts at index 3. A missing key reads as 0, which
            // appends. A value above the size throws IndexOutOfBoundsException.
            listItems.add(listItems.size - addAtIndex, view)
        }
        else {
            listItems.add(view)
        }
    }

    fun removeView(view: View) {
        listItems.remove(view)
    }
}
