// Stand-in for the PlacePicker library (com.sucho:placepicker, not served here): the map style. The stand-in
// picker shows no map, so the style changes nothing.
package com.sucho.placepicker;

public enum MapType {
    NORMAL
}
