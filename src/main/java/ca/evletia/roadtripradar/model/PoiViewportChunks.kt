/*
 * Works out which fixed world-grid cells to load points of interest for, starting from a map view.
 * gridCellsForManualLoad drives the flow: a view is either given as bounds or estimated from
 * center and zoom by approximateViewportBounds. The view is padded by padBounds, then squared and
 * capped at MAX_POI_LOAD_EXTENT_KM around the camera target by clampBoundsToMaxCenterExtentKm.
 * worldGridCellsIntersecting then splits the result into cells. All distances use a flat 111 km
 * per degree with a cosine correction for longitude, so results are approximate, and the object
 * holds no mutable state.
 */
package ca.evletia.roadtripradar.model

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import org.maplibre.spatialk.geojson.BoundingBox
import org.maplibre.spatialk.geojson.LineString
import org.maplibre.spatialk.geojson.Position

const val MAX_POI_CHUNK_GRID_CELLS_PER_SIDE = 14

object PoiViewportChunks {
    /** Padding factor for the visible viewport span. */
    const val VIEWPORT_PAD_FACTOR: Double = 1.25

    /** Pad visible bounds for manual POI loads (1.5× → 25% margin each side). */
    const val POI_MANUAL_LOAD_PAD: Double = 1.5

    /** Max side length of the POI load region (km). */
    const val MAX_POI_LOAD_EXTENT_KM: Double = 200.0

    /**
     * Flat-earth conversion used for every degree/km step here; longitude distances multiply it by
     * cos(latitude).
     */
    private const val KM_PER_DEG_LAT = 111.0
    /** Each grid cell is ≤ this size on both axes (km N–S; E–W uses same latitude step). */
    private const val CHUNK_MAX_KM = 25.0
    /**
     * About 0.2252° (25 / 111). Longitude reuses the same degree step, so cells are about 25 km
     * tall but only about 25·cos(lat) km wide, roughly 17.7 km at 45°.
     */
    private const val GRID_STEP_LAT_DEG = CHUNK_MAX_KM / KM_PER_DEG_LAT
    private const val GRID_STEP_LON_DEG = GRID_STEP_LAT_DEG

    /** Approximate WGS84 view bounds for a map [zoom] level (defaults to a ~360×800 dp screen). */
    fun approximateViewportBounds(
        lat: Double,
        lon: Double,
        zoom: Double,
        screenWidthDp: Double = 360.0,
        screenHeightDp: Double = 800.0
    ): BoundingBox {
        // Half the view height in degrees, halved per zoom level: zoom 9 gives 360 / 1024 ≈
        // 0.352°.
        val latSpan = 360.0 / 2.0.pow(zoom + 1)
        // Half-width scales the half-height by the width/height ratio and widens it by 1/cos(lat):
        // at lat 45.42 with 360×800 dp, 0.352 × 0.45 / 0.702 ≈ 0.225°. Near the poles cos
        // approaches zero and this span grows without bound.
        val lonSpan = latSpan * (screenWidthDp / screenHeightDp) / cos(Math.toRadians(lat))
        return BoundingBox(
            southwest = Position(lon - lonSpan, lat - latSpan),
            northeast = Position(lon + lonSpan, lat + latSpan)
        )
    }

    /**
     * Corners are normalized with min/max first, so swapped corners still work; shared edges or
     * corners count as intersecting because the tests use <= and >=.
     */
    fun boundingBoxesIntersect(a: BoundingBox, b: BoundingBox): Boolean {
        val aSw = a.southwest
        val aNe = a.northeast
        val bSw = b.southwest
        val bNe = b.northeast
        val aMinLat = minOf(aSw.latitude, aNe.latitude)
        val aMaxLat = maxOf(aSw.latitude, aNe.latitude)
        val aMinLon = minOf(aSw.longitude, aNe.longitude)
        val aMaxLon = maxOf(aSw.longitude, aNe.longitude)
        val bMinLat = minOf(bSw.latitude, bNe.latitude)
        val bMaxLat = maxOf(bSw.latitude, bNe.latitude)
        val bMinLon = minOf(bSw.longitude, bNe.longitude)
        val bMaxLon = maxOf(bSw.longitude, bNe.longitude)
        return aMinLat <= bMaxLat && aMaxLat >= bMinLat && aMinLon <= bMaxLon && aMaxLon >= bMinLon
    }

    /**
     * Grows each side by half of (factor − 1) of its span, keeping the center: a 0.4° span with
     * factor 1.5 gets 0.1° on each side and becomes 0.6°. A factor of 1 returns the same extent
     * and a factor below 1 shrinks it. Corners are used as given, not normalized.
     */
    fun padBounds(bounds: BoundingBox, factor: Double): BoundingBox {
        val latSize = bounds.northeast.latitude - bounds.southwest.latitude
        val lonSize = bounds.northeast.longitude - bounds.southwest.longitude
        val latPad = (latSize * (factor - 1.0)) / 2.0
        val lonPad = (lonSize * (factor - 1.0)) / 2.0
        return BoundingBox(
            southwest = Position(
                longitude = bounds.southwest.longitude - lonPad,
                latitude = bounds.southwest.latitude - latPad
            ),
            northeast = Position(
                longitude = bounds.northeast.longitude + lonPad,
                latitude = bounds.northeast.latitude + latPad
            )
        )
    }

    /**
     * Builds a square bound around the given center (defaults to bounds center in lat/lng).
     * Note: This is an approximate ground-distance extent around the center.
     * The square's side is limited to [maxExtentKm], and the center is shifted along
     * [bearingDegrees] according to [bottomFraction].
     */
    fun clampBoundsToMaxCenterExtentKm(
        bounds: BoundingBox,
        maxExtentKm: Double,
        centerLatitude: Double? = null,
        centerLongitude: Double? = null,
        bottomFraction: Double = 0.5,
        bearingDegrees: Double = 0.0
    ): BoundingBox {
        val sw = bounds.southwest
        val ne = bounds.northeast
        var centerLat = (sw.latitude + ne.latitude) / 2.0
        val centerLong = (sw.longitude + ne.longitude) / 2.0

        // Extent is the larger of the two spans, used as the square side length.
        val latSpanKm = abs(ne.latitude - sw.latitude) * KM_PER_DEG_LAT
        // Longitude span is converted at the input box's own center latitude, before any override,
        // so the size reflects the input box.
        val lonSpanKm = abs(ne.longitude - sw.longitude) * KM_PER_DEG_LAT * kotlin.math.cos(Math.toRadians(centerLat))
        val sizeKm = max(latSpanKm, lonSpanKm)
        val cappedKm = min(sizeKm, maxExtentKm)

        // Override center if provided (usually the camera target)
        if (centerLatitude != null && centerLongitude != null) {
            // The override applies only when both coordinates are given; a lone latitude or
            // longitude is ignored.
            centerLat = centerLatitude
        }
        val actualCenterLon = if (centerLatitude != null && centerLongitude != null) centerLongitude else centerLong

        // Shift the center along the bearing
        val shiftFactor = 0.5 - bottomFraction
        // bottomFraction 0.5 means no shift, and smaller values push the square ahead along the
        // bearing: with cappedKm 200, bottomFraction 0.3 and bearing 0, the shift is 40 km north,
        // about 0.36° of latitude.
        val shiftKm = cappedKm * shiftFactor
        val shiftRad = Math.toRadians(bearingDegrees)
        val nordShift = shiftKm * cos(shiftRad)
        val est = shiftKm * sin(shiftRad)

        val finalLat = centerLat + (nordShift / KM_PER_DEG_LAT)
        // The east shift uses the cosine of the pre-shift center latitude, while the half-width
        // below uses the shifted latitude.
        val finalLon = actualCenterLon + (est / (KM_PER_DEG_LAT * kotlin.math.cos(Math.toRadians(centerLat))))

        // Both halves come from the same cappedKm, so the result is a square in approximate ground
        // distance: 200 km gives about ±0.90° latitude and ±1.27° longitude at 45°.
        val halfLonDeg = (cappedKm / (KM_PER_DEG_LAT * kotlin.math.cos(Math.toRadians(finalLat)))) / 2.0
        val halfLatDeg = (cappedKm / KM_PER_DEG_LAT) / 2.0

        return BoundingBox(
            southwest = Position(finalLon - halfLonDeg, finalLat - halfLatDeg),
            northeast = Position(finalLon + halfLonDeg, finalLat + halfLatDeg)
        )
    }

    /**
     * All fixed world-grid cells whose AABB intersects [loadBounds].
     */
    fun worldGridCellsIntersecting(loadBounds: BoundingBox): List<PoiGridCell> {
        val sw = loadBounds.southwest
        val ne = loadBounds.northeast
        val minLat = minOf(sw.latitude, ne.latitude)
        val maxLat = maxOf(sw.latitude, ne.latitude)
        val minLon = minOf(sw.longitude, ne.longitude)
        val maxLon = maxOf(sw.longitude, ne.longitude)
        // Floor on the minimum and ceil on the maximum pick every cell the box touches, indexed
        // from 0°, 0° so a place always maps to the same indices. Example: latitudes 45.0–45.5
        // give 199.8 → 199 and 202.0 → 203, so four rows.
        val latIMin = floor(minLat / GRID_STEP_LAT_DEG).toInt()
        val latIMax = ceil(maxLat / GRID_STEP_LAT_DEG).toInt()
        val lonIMin = floor(minLon / GRID_STEP_LON_DEG).toInt()
        val lonIMax = ceil(maxLon / GRID_STEP_LON_DEG).toInt()
        val rows = latIMax - latIMin
        val cols = lonIMax - lonIMin
        // This happens only when a minimum and maximum are equal and sit exactly on a grid line,
        // so a zero-width box there yields no cells.
        if (rows <= 0 || cols <= 0) {
            return emptyList()
        }
        val out = ArrayList<PoiGridCell>(rows * cols)
        // A maximum exactly on a grid line stops before the cell starting there, while a minimum
        // on a grid line includes the cell starting there.
        for (latIdx in latIMin until latIMax) {
            val lat0 = latIdx * GRID_STEP_LAT_DEG
            val lat1 = (latIdx + 1) * GRID_STEP_LAT_DEG
            for (lonIdx in lonIMin until lonIMax) {
                val lon0 = lonIdx * GRID_STEP_LON_DEG
                val lon1 = (lonIdx + 1) * GRID_STEP_LON_DEG
                out.add(
                    PoiGridCell(
                        latIdx,
                        lonIdx,
                        BoundingBox(
                            southwest = Position(lon0, lat0),
                            northeast = Position(lon1, lat1)
                        )
                    )
                )
            }
        }
        return out
    }

    /**
     * The area actually loaded: visible bounds padded 1.5×, squared, capped at 200 km, and
     * centered on cameraTarget when given, otherwise on the visible center.
     */
    fun poiLoadPlateForVisibleBounds(
        visibleBounds: BoundingBox,
        cameraTarget: Position? = null,
        bottomFraction: Double = 0.5,
        bearingDegrees: Double = 0.0
    ): BoundingBox =
        clampBoundsToMaxCenterExtentKm(
            padBounds(visibleBounds, POI_MANUAL_LOAD_PAD),
            MAX_POI_LOAD_EXTENT_KM,
            cameraTarget?.latitude,
            cameraTarget?.longitude,
            bottomFraction,
            bearingDegrees
        )

    fun gridCellsForManualLoad(
        visibleBounds: BoundingBox,
        cameraTarget: Position? = null,
        bottomFraction: Double = 0.5,
        bearingDegrees: Double = 0.0
    ): Pair<BoundingBox, List<PoiGridCell>> {
        val plate = poiLoadPlateForVisibleBounds(visibleBounds, cameraTarget, bottomFraction, bearingDegrees)
        // Every returned cell overlaps the plate but may extend past it, since cells are fixed to
        // the world grid.
        return plate to worldGridCellsIntersecting(plate)
    }

    /**
     * Estimates the view from center and zoom and always passes that center as the camera target,
     * so the plate is centered on lat/lon before any bearing shift.
     */
    fun gridCellsForManualLoad(
        lat: Double,
        lon: Double,
        zoom: Double,
        screenWidthDp: Double = 360.0,
        screenHeightDp: Double = 800.0,
        bottomFraction: Double = 0.5,
        bearingDegrees: Double = 0.0
    ): Pair<BoundingBox, List<PoiGridCell>> =
        gridCellsForManualLoad(
            approximateViewportBounds(lat, lon, zoom, screenWidthDp, screenHeightDp),
            Position(lon, lat),
            bottomFraction,
            bearingDegrees
        )

    /**
     * Closed ring of five positions going counterclockwise from the southwest corner, with the
     * last repeating the first; corners are normalized first.
     */
    fun boundingBoxOutlineLineString(bounds: BoundingBox): LineString {
        val sw = bounds.southwest
        val ne = bounds.northeast
        val minLat = minOf(sw.latitude, ne.latitude)
        val maxLat = maxOf(sw.latitude, ne.latitude)
        val minLon = minOf(sw.longitude, ne.longitude)
        val maxLon = maxOf(sw.longitude, ne.longitude)
        return LineString(
            listOf(
                Position(minLon, minLat),
                Position(maxLon, minLat),
                Position(maxLon, maxLat),
                Position(minLon, maxLat),
                Position(minLon, minLat)
            )
        )
    }
}
