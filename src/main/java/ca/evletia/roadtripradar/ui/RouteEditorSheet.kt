package ca.evletia.roadtripradar.ui

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ca.evletia.roadtripradar.R
import ca.evletia.roadtripradar.viewmodel.MapViewModel

/**
 * Route editor as a ModalBottomSheet.
 *
 * Rows are shown in a [RecyclerView] of [RouteEditorRowItem]s hosted in an
 * [AndroidView]. Drag reorders via the [ItemTouchHelper] callback provided
 * by [RouteEditorAdapter].
 *
 * The rows are rebuilt from `vm.waypoints` on every recomposition and
 * pushed to the adapter through the AndroidView `update` block, so edits
 * made elsewhere reflect in the editor.
 */
@Composable
fun RouteEditorSheet(vm: MapViewModel) {
    // Nothing is composed while the editor is hidden, so the sheet state and `confirmClear` are
    // rebuilt on every open and the confirm dialog always starts closed.
    if (!vm.showRouteEditor) return
    // The sheet opens fully expanded, with no half-height resting state.
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
    )
    var confirmClear by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // Resolved here because `stringResource` is composable and cannot be called inside the
    // non-composable `factory` block.
    val unnamed = stringResource(id = R.string.waypoint_unnamed)

    // Snapshot the model into a list of rows. Recompute whenever the
    // waypoints list changes — Compose propagates the new value to the
    // AndroidView `update` block which forwards it to the adapter.
    val rows = vm.waypoints.mapIndexed { i, w ->
        ca.evletia.roadtripradar.ui.RouteEditorRowItem(
            waypoint = w,
            index = i,
            isActive = w.id == vm.activeWaypointId,
        )
    }

    // Dismissing only asks the view model to close. The sheet leaves once `showRouteEditor` turns
    // false.
    ModalBottomSheet(
        onDismissRequest = { vm.closeRouteEditor() },
        sheetState = sheetState,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(id = R.string.route_editor_title),
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
            )

            // The sheet auto-sizes to content. Cap the visible-list max
            // height so on a very long trip the bottom actions stay
            // on-screen — `heightIn(max...)` keeps scrolling local to
            // the list.
            AndroidView(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp),
                update = { rv ->
                    (rv.adapter as? RouteEditorAdapter)?.submit(rows)
                },
                factory = { context ->
                    RecyclerView(context).apply {
                        layoutManager = LinearLayoutManager(context)
                        // WRAP_CONTENT height lets a short route shrink the list, while the
                        // `heightIn` cap above bounds a long one.
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        )
                        // The factory runs once per view, so `unnamedLabel` and these callbacks
                        // stay fixed from first creation. Later waypoint changes reach the adapter
                        // only through `submit(rows)` in `update`.
                        val adapter = RouteEditorAdapter(
                            unnamedLabel = unnamed,
                            onTap = { id -> vm.setActiveWaypoint(id) },
                            onRemove = { id -> vm.removeWaypoint(id) },
                            onMove = { from, to -> vm.moveWaypoint(from, to) },
                        )
                        // `this.` is required because the local `adapter` shadows the RecyclerView
                        // property of the same name.
                        this.adapter = adapter
                        // Drags from this helper reach `vm.moveWaypoint` through the adapter's
                        // `onMove`.
                        val helper = ItemTouchHelper(adapter.itemTouchCallback)
                        helper.attachToRecyclerView(this)
                    }
                },
            )

            Spacer(Modifier.height(12.dp))

            // This only opens the confirmation. The route is cleared solely from the dialog's
            // confirm button.
            androidx.compose.material3.FilledTonalButton(
                onClick = { confirmClear = true },
                modifier = Modifier.fillMaxWidth(),
                content = { Text(stringResource(R.string.route_clear)) },
            )
        }
    }

    if (confirmClear) {
        // Composed beside the sheet, not inside it. Cancel or outside dismissal keeps the route
        // unchanged.
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmClear = false
                        vm.clearRoute()
                        vm.closeRouteEditor()
                    },
                    content = { Text(stringResource(R.string.route_clear)) },
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmClear = false },
                    content = { Text(stringResource(R.string.route_clear_confirm_cancel)) },
                )
            },
            title = { Text(stringResource(R.string.route_clear_confirm_title)) },
            text = { Text(stringResource(R.string.route_clear_confirm_body)) },
        )
    }
}

/** Convenience px from dp for view-space measurement. */
private fun dp(context: Context, value: Int): Int =
    (value * context.resources.displayMetrics.density).toInt()
