package ca.evletia.roadtripradar.stubs;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.*;
import android.view.View;
import java.util.*;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMapOptions;
import org.maplibre.android.maps.RenderingStats;
import org.maplibre.android.maps.renderer.MapRenderer;
import org.maplibre.android.style.layers.*;
import org.maplibre.android.style.sources.*;
import org.maplibre.geojson.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the MapLibre Native renderer, which cannot load on the JVM: Robolectric shadows of what
 * maplibre-compose calls. Nothing is drawn; the map keeps camera, sources and layers in Java, fires the
 * renderer's callbacks, projects with Web Mercator (512 dp tiles, no tilt) and hit-tests GeoJSON points.
 */
public final class MapLibreShadows {
    /** A renderer on a plain View whose "surface" is ready once the view is posted. */
    @Implements(MapRenderer.class)
    public static class ShadowMapRenderer {
        @Implementation
        protected static MapRenderer create(MapLibreMapOptions options, Context context, Runnable initCallback) {
            View view = new View(context);
            view.post(initCallback);
            return new MapRenderer(context, null) {
                @Override public View getView() { return view; }
                @Override public void setRenderingRefreshMode(RenderingRefreshMode mode) {}
                @Override public RenderingRefreshMode getRenderingRefreshMode() { return null; }
                @Override public void requestRender() {}
                // The event runs at once on the caller's thread, whereas MapLibre's renderers hand
                // queued events to their render thread.
                @Override public void queueEvent(Runnable event) { event.run(); }
                @Override public void waitForEmpty() {}
            };
        }
    }

    @Implements(className = "org.maplibre.android.maps.NativeMapView")
    public static class ShadowNativeMapView {
        @RealObject private Object real;
        private final List<Layer> layers = new ArrayList<>();
        private final Map<String, Source> sources = new LinkedHashMap<>();
        private double lat, lon, zoom, bearing, pitch, width, height;
        private double[] padding = new double[4];
        private String styleUri;

        private void fire(String callback, ClassParameter<?>... args) { ReflectionHelpers.callInstanceMethod(real, callback, args); }

        /** A style starts empty (its own layers are not loaded) and "loads" on the next main-loop turn. */
        @Implementation protected void nativeSetStyleUrl(String uri) {
            styleUri = uri;
            layers.clear();
            sources.clear();
            new Handler(Looper.getMainLooper()).post(() -> { fire("onDidFinishLoadingStyle"); fire("onDidFinishLoadingMap"); });
        }

        @Implementation protected String nativeGetStyleUrl() { return styleUri; }

        @Implementation protected void nativeResizeView(int w, int h) { width = w; height = h; }

        // ── Camera: a move (maplibre-compose always gives the whole position) lands at once ──
        private void move(double b, double la, double lo, double p, double z, double[] pad, boolean animated) {
            ClassParameter<Boolean> a = ClassParameter.from(boolean.class, animated);
            fire("onCameraWillChange", a);
            bearing = b; lat = la; lon = lo; pitch = p; zoom = z;
            // Native order (top, left, bottom, right in dp) back to CameraPosition's (left, top, right, bottom in px).
            if (pad != null) {
                double r = ReflectionHelpers.<Float>getField(real, "pixelRatio");
                padding = new double[] {pad[1] * r, pad[0] * r, pad[3] * r, pad[2] * r};
            }
            fire("onCameraIsChanging");
            // A real renderer then draws a frame, after which the map reads its camera back.
            fire("onDidFinishRenderingFrame", ClassParameter.from(boolean.class, true), ClassParameter.from(RenderingStats.class, new RenderingStats()));
            fire("onCameraDidChange", a);
        }

        @Implementation protected void nativeJumpTo(double b, double la, double lo, double p, double z, double[] pad) { move(b, la, lo, p, z, pad, false); }
        @Implementation protected void nativeFlyTo(double b, double la, double lo, long ms, double p, double z, double[] pad) { move(b, la, lo, p, z, pad, true); }
        /** A pan drags the map (dx, dy) dp. */
        @Implementation protected void nativeMoveBy(double dx, double dy, long ms) {
            LatLng c = nativeLatLngForPixel((float) (width / 2 - dx), (float) (height / 2 - dy));
            move(bearing, c.getLatitude(), c.getLongitude(), pitch, zoom, null, ms > 0);
        }
        @Implementation protected CameraPosition nativeGetCameraPosition() { return new CameraPosition(new LatLng(lat, lon), zoom, pitch, bearing, padding); }

        // ── Projection in dp ──
        private double world() { return 512 * Math.pow(2, zoom); }
        private static double mercY(double la) { return (1 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(la) / 2)) / Math.PI) / 2; }

        /**
         * Bearing and pitch are ignored here, whereas MapLibre's projection rotates and tilts with
         * the camera, so on a turned map pixels and positions differ from the library's.
         */
        @Implementation protected PointF nativePixelForLatLng(double la, double lo) {
            return new PointF((float) (width / 2 + (lo - lon) / 360 * world()), (float) (height / 2 + (mercY(la) - mercY(lat)) * world()));
        }

        @Implementation protected LatLng nativeLatLngForPixel(float x, float y) {
            double la = Math.toDegrees(2 * Math.atan(Math.exp(Math.PI * (1 - 2 * (mercY(lat) + (y - height / 2) / world())))) - Math.PI / 2);
            return new LatLng(Math.max(-85.05, Math.min(85.05, la)), lon + (x - width / 2) / world() * 360);
        }

        @Implementation protected double nativeGetMetersPerPixelAtLatitude(double la, double z) {
            return 40075016.686 * Math.cos(Math.toRadians(la)) / (512 * Math.pow(2, z));
        }

        /** GeoJSON points of the queried layers within 16 dp of the tap, top layer first. */
        @Implementation protected Feature[] nativeQueryRenderedFeaturesForPoint(float x, float y, String[] layerIds, Object[] filter) {
            List<Feature> hits = new ArrayList<>();
            for (int i = layers.size(); i-- > 0; ) {
                Layer layer = layers.get(i);
                Source s = sources.get(((ShadowLayer) Shadow.extract(layer)).sourceId);
                String json = s instanceof GeoJsonSource ? ((ShadowGeoJsonSource) Shadow.extract(s)).json : "";
                // The filter argument is ignored, and only Point features of GeoJSON sources can
                // be hit, whereas MapLibre applies the filter and tests the rendered geometry of
                // every kind.
                if (!json.contains("FeatureCollection") || layerIds != null && !Arrays.asList(layerIds).contains(layer.getId())) continue;
                for (Feature f : FeatureCollection.fromJson(json).features()) {
                    PointF px = f.geometry() instanceof Point p ? nativePixelForLatLng(p.latitude(), p.longitude()) : null;
                    if (px != null && Math.hypot(px.x - x, px.y - y) <= 16) hits.add(f);
                }
            }
            return hits.toArray(new Feature[0]);
        }

        // A tap also asks for legacy annotations: there are none.
        @Implementation protected long[] nativeQueryPointAnnotations(RectF rect) { return new long[0]; }
        @Implementation protected long[] nativeQueryShapeAnnotations(RectF rect) { return new long[0]; }

        private int at(String id, int shift) {
            for (int i = 0; i < layers.size(); i++) if (layers.get(i).getId().equals(id)) return i + shift;
            return layers.size();
        }

        @Implementation protected List<Layer> getLayers() { return new ArrayList<>(layers); }
        @Implementation protected void addLayer(Layer layer) { layers.add(layer); }
        @Implementation protected void addLayerBelow(Layer layer, String below) { layers.add(at(below, 0), layer); }
        @Implementation protected void addLayerAbove(Layer layer, String above) { layers.add(at(above, 1), layer); }
        @Implementation protected boolean removeLayer(Layer layer) { return layers.remove(layer); }
        @Implementation protected List<Source> getSources() { return new ArrayList<>(sources.values()); }
        /**
         * A source whose id is already present silently replaces the old one here, whereas
         * MapLibre refuses to add a second source with the same id.
         */
        @Implementation protected void addSource(Source source) { sources.put(source.getId(), source); }
        @Implementation protected boolean removeSource(Source source) { return sources.remove(source.getId()) != null; }
    }

    // ── What the native peers of sources and layers would hold ──
    @Implements(Source.class)
    public static class ShadowSource { String id; @Implementation protected String nativeGetId() { return id; } }

    @Implements(GeoJsonSource.class)
    public static class ShadowGeoJsonSource extends ShadowSource {
        String json = "";
        @Implementation protected void initialize(String id, Object options) { this.id = id; }
        @Implementation protected void nativeSetGeoJsonString(String json) { this.json = json; }
    }

    @Implements(RasterSource.class)
    public static class ShadowRasterSource extends ShadowSource { @Implementation protected void initialize(String id, Object tiles, int size) { this.id = id; } }

    @Implements(Layer.class)
    public static class ShadowLayer {
        String id, sourceId;
        @Implementation protected String nativeGetId() { return id; }
        void init(String id, String sourceId) { this.id = id; this.sourceId = sourceId; }
    }

    // Robolectric finds `initialize` only on each layer type's own shadow.
    @Implements(LineLayer.class) public static class ShadowLineLayer extends ShadowLayer { @Implementation protected void initialize(String id, String src) { init(id, src); } }
    @Implements(SymbolLayer.class) public static class ShadowSymbolLayer extends ShadowLayer { @Implementation protected void initialize(String id, String src) { init(id, src); } }
    @Implements(CircleLayer.class) public static class ShadowCircleLayer extends ShadowLayer { @Implementation protected void initialize(String id, String src) { init(id, src); } }
    @Implements(RasterLayer.class) public static class ShadowRasterLayer extends ShadowLayer { @Implementation protected void initialize(String id, String src) { init(id, src); } }
}
