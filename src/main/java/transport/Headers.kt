package transport

/** Request headers: names to their values. */
class Headers : LinkedHashMap<String, MutableList<String>>()
