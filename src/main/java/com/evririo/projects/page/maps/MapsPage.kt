/*
 * Shows an osmdroid map with a marker for each entry that has numeric latitude and longitude. A
 * boolean argument picks the source of the entries: the division metas from Divisions, or the
 * items of the page's data. The same flag picks the page id and what a marker click opens. Tile
 * settings are applied in onCreateView before the layout creates the MapView, and the map is
 * detached in onDestroyView.
 */
package com.evririo.projects.page.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.projects.DivisionActivity
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.PageFactory
import java.io.File
import mobile.nl.appstudio.bamsafety.R
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * The divisions (division screen) or the entries of a map menu (content tab) as markers.
 */
class MapsPage : BasePage() {

    private val showDivisions get() = arguments?.getBoolean("mobile.nl.appstudio.bamsafety.extra.showDivisions") ?: false

    override val pageId: Int
        get() = if (showDivisions) R.id.menu_division_map else super.pageId

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Tiles are cached in the app's own storage; the user agent identifies the app to the tile server.
        Configuration.getInstance().apply {
            userAgentValue = requireContext().packageName
            osmdroidBasePath = File(requireContext().cacheDir, "osmdroid")
            osmdroidTileCache = File(osmdroidBasePath, "tiles")
        }
        // Inflated only after the configuration above, so the MapView is created with these paths
        // and this user agent.
        return inflater.inflate(R.layout.page_maps, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val map = requireView().findViewById<MapView>(R.id.maps_mapview)
        map.setMultiTouchControls(true)
        // Entries whose coordinates are missing or are not numbers get no marker; a coordinate
        // stored as a string is skipped as well.
        val points = (if (showDivisions) Divisions.getDivisionMetas() else data.optArray("data")).objects()
            .filter { it["latitude"] is Number && it["longitude"] is Number }
            .map { it to GeoPoint((it["latitude"] as Number).toDouble(), (it["longitude"] as Number).toDouble()) }
        points.forEach { (entry, point) ->
            map.overlays.add(Marker(map).apply {
                position = point
                title = entry.optString("name").ifEmpty { entry.optString("title") }
                // Returning true marks the click as handled by this listener.
                setOnMarkerClickListener { _, _ -> onMarkerClicked(entry); true }
            })
        }
        // With no points the map stays at zoom 3 and no center is set; otherwise it zooms to 9
        // centred on the first point.
        map.controller.setZoom(if (points.isEmpty()) 3.0 else 9.0)
        points.firstOrNull()?.let { map.controller.setCenter(it.second) }
    }

    private fun onMarkerClicked(entry: KJsonObject) {
        // On the division screen a click opens the division by its division_id and does nothing if
        // the activity is not a DivisionActivity; otherwise the entry opens as a content page when
        // PageFactory can build one.
        if (showDivisions) {
            (activity as? DivisionActivity)?.openDivision(entry.optInt("division_id"))
        } else {
            PageFactory.createContentPage(requireContext(), entry)?.let { baseActivity?.showPage(it) }
        }
    }

    override fun onDestroyView() {
        // Runs before super while the view still exists, so the MapView can be detached.
        requireView().findViewById<MapView>(R.id.maps_mapview).onDetach()
        super.onDestroyView()
    }
}
