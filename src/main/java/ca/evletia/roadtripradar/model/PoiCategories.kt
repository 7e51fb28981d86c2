package ca.evletia.roadtripradar.model

import ca.evletia.roadtripradar.R

/**
 * The picker's place categories, road-trip needs first: a query the place search takes as a
 * category (OSM tag words such as "fuel") and a filled Material icon name.
 */
val POI_CATEGORIES: List<PoiCategory> = listOf(
    PoiCategory(R.string.poi_gas_station, "fuel", "LocalGasStation"),
    PoiCategory(R.string.poi_ev_charging, "charging station", "EvStation"),
    PoiCategory(R.string.poi_rest_area, "rest area", "Weekend"),
    PoiCategory(R.string.poi_toilets, "toilets", "Wc"),
    PoiCategory(R.string.poi_restaurant, "restaurant", "Restaurant"),
    PoiCategory(R.string.poi_fast_food, "fast food", "Fastfood"),
    PoiCategory(R.string.poi_cafe, "cafe", "LocalCafe"),
    PoiCategory(R.string.poi_bar, "bar", "LocalBar"),
    PoiCategory(R.string.poi_supermarket, "supermarket", "LocalGroceryStore"),
    PoiCategory(R.string.poi_convenience, "convenience store", "LocalConvenienceStore"),
    PoiCategory(R.string.poi_hotel, "hotel", "Hotel"),
    PoiCategory(R.string.poi_motel, "motel", "Bed"),
    PoiCategory(R.string.poi_campsite, "campsite", "Cabin"),
    PoiCategory(R.string.poi_parking, "parking", "LocalParking"),
    PoiCategory(R.string.poi_car_repair, "car repair", "CarRepair"),
    PoiCategory(R.string.poi_car_wash, "car wash", "LocalCarWash"),
    PoiCategory(R.string.poi_atm, "atm", "LocalAtm"),
    PoiCategory(R.string.poi_bank, "bank", "AccountBalance"),
    PoiCategory(R.string.poi_pharmacy, "pharmacy", "LocalPharmacy"),
    PoiCategory(R.string.poi_hospital, "hospital", "LocalHospital"),
    PoiCategory(R.string.poi_police, "police", "LocalPolice"),
    PoiCategory(R.string.poi_fire_station, "fire station", "LocalFireDepartment"),
    PoiCategory(R.string.poi_post_office, "post office", "LocalPostOffice"),
    PoiCategory(R.string.poi_laundry, "laundry", "LocalLaundryService"),
    PoiCategory(R.string.poi_tourist_info, "tourist information", "Info"),
    PoiCategory(R.string.poi_viewpoint, "viewpoint", "Landscape"),
    PoiCategory(R.string.poi_museum, "museum", "Museum"),
    PoiCategory(R.string.poi_park, "park", "Park"),
    PoiCategory(R.string.poi_library, "library", "LocalLibrary"),
)
