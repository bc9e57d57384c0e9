/*
 * Stand-in for the native trace pipeline library (libjnitrace) that
 * com.allalix.trace.PipelineFacade loads: the real pipeline is not available.
 *
 * Kept, in memory, where the Java side reads it back: places (CreatePlaceAtTime,
 * UpdatePlaceAtTime, insertPlacesForSync; read by getMaxPlaceId, getNearbyPlaces,
 * getNamedPlacesContainingString, getFrequentPlaces), hotspots (addHotspot,
 * deleteHotspotWithId; read by getHotspots) and system state variables. All of it belongs
 * to the working directory given to initializePipeline: a different directory starts empty.
 *
 * No trace analysis is done: segments, corrections, collections and analysis calls are
 * ignored, and runPipeline, summaryJson, inferredSummaries, getPipelineRunDataspan,
 * getRawLocationPoints and getInternalEvents return empty results.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_allalix_trace_PipelineFacade_##name

#define PLACE_CLASS "com/allalix/moves/ui/model/PlaceModel"
#define HOTSPOT_CLASS "com/allalix/moves/ui/model/HotspotModel"
#define LOCATION_CLASS "com/allalix/moves/ui/model/LocationModel"

struct place {
    jlong id;
    char *type, *name, *extra;
    double lat, lng;
    struct place *next;
};

struct hotspot {
    char *type;
    double lat, lng;
    jlong place_id, from, to;
    struct hotspot *next;
};

struct state_var {
    char *name;
    jint value;
    struct state_var *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *working_dir;
static struct place *places;        /* in the order first stored */
static struct hotspot *hotspots;
static struct state_var *state_vars;

/* ----- helpers ----- */

/* malloc'd copy of a Java string in modified UTF-8, NULL for a null string */
static char *copy_jstring(JNIEnv *env, jstring s)
{
    const char *chars;
    char *copy;

    if (s == NULL) return NULL;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) return NULL;
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static jstring new_jstring(JNIEnv *env, const char *s)
{
    return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

static int same_string(const char *a, const char *b)
{
    return a == NULL ? b == NULL : (b != NULL && strcmp(a, b) == 0);
}

static void free_place(struct place *p)
{
    free(p->type);
    free(p->name);
    free(p->extra);
    free(p);
}

static void clear_all(void)
{
    while (places != NULL) {
        struct place *p = places;
        places = p->next;
        free_place(p);
    }
    while (hotspots != NULL) {
        struct hotspot *h = hotspots;
        hotspots = h->next;
        free(h->type);
        free(h);
    }
    while (state_vars != NULL) {
        struct state_var *v = state_vars;
        state_vars = v->next;
        free(v->name);
        free(v);
    }
}

static jlong max_place_id(void)
{
    jlong max = 0;
    struct place *p;
    for (p = places; p != NULL; p = p->next) {
        if (p->id > max) max = p->id;
    }
    return max;
}

/* Stores a place under id, replacing one held with that id; takes ownership of the strings. */
static void store_place(jlong id, double lat, double lng, char *name, char *type, char *extra)
{
    struct place **link = &places;
    struct place *p;

    while (*link != NULL && (*link)->id != id) link = &(*link)->next;
    p = *link;
    if (p == NULL) {
        p = calloc(1, sizeof *p);
        if (p == NULL) return;
        *link = p;
    } else {
        free(p->type);
        free(p->name);
        free(p->extra);
    }
    p->id = id;
    p->lat = lat;
    p->lng = lng;
    p->name = name;
    p->type = type;
    p->extra = extra;
}

static struct place *find_place(jlong id)
{
    struct place *p = places;
    while (p != NULL && p->id != id) p = p->next;
    return p;
}

/* Great-circle distance in metres (haversine, mean earth radius). */
static double distance_m(double lat1, double lng1, double lat2, double lng2)
{
    const double rad = 3.14159265358979323846 / 180.0;
    double dlat = (lat2 - lat1) * rad, dlng = (lng2 - lng1) * rad;
    double a = sin(dlat / 2) * sin(dlat / 2)
            + cos(lat1 * rad) * cos(lat2 * rad) * sin(dlng / 2) * sin(dlng / 2);
    return 2.0 * 6371000.0 * asin(sqrt(a < 1.0 ? a : 1.0));
}

/* Room for a pointer to each held place (caller holds the lock). */
static struct place **place_buffer(void)
{
    struct place *p;
    int size = 0;

    for (p = places; p != NULL; p = p->next) size++;
    return malloc((size + 1) * sizeof(struct place *));
}

/* PlaceModel[] built with PlaceModel(long id, String type, String name, String extra, double lat, double lng). */
static jobjectArray place_array(JNIEnv *env, struct place **items, int n)
{
    jclass cls = (*env)->FindClass(env, PLACE_CLASS);
    jmethodID ctor;
    jobjectArray result;
    int i;

    if (cls == NULL) return NULL;
    ctor = (*env)->GetMethodID(env, cls, "<init>",
            "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;DD)V");
    if (ctor == NULL) return NULL;
    result = (*env)->NewObjectArray(env, n, cls, NULL);
    for (i = 0; result != NULL && i < n; i++) {
        struct place *p = items[i];
        jstring type = new_jstring(env, p->type);
        jstring name = new_jstring(env, p->name);
        /* the constructor needs a non-null extra; an empty one means none */
        jstring extra = new_jstring(env, p->extra != NULL ? p->extra : "");
        jobject model = (*env)->NewObject(env, cls, ctor, p->id, type, name, extra, p->lat, p->lng);
        if ((*env)->ExceptionCheck(env)) return NULL;
        (*env)->SetObjectArrayElement(env, result, i, model);
        (*env)->DeleteLocalRef(env, model);
        (*env)->DeleteLocalRef(env, extra);
        if (name != NULL) (*env)->DeleteLocalRef(env, name);
        if (type != NULL) (*env)->DeleteLocalRef(env, type);
    }
    return result;
}

static jobjectArray empty_array(JNIEnv *env, const char *class_name)
{
    jclass cls = (*env)->FindClass(env, class_name);
    return cls == NULL ? NULL : (*env)->NewObjectArray(env, 0, cls, NULL);
}

/*
 * insertPlacesForSync gets latitude and longitude formatted by the default-locale
 * NumberFormat, so they are read back with the same; plain strtod (with ',' read as the
 * decimal point) is the fallback.
 */
static double parse_number(JNIEnv *env, jobject format, jmethodID parse, jmethodID double_value,
                           jstring s)
{
    char *copy, *c;
    double value = 0.0;

    if (s == NULL) return 0.0;
    if (format != NULL) {
        jobject number = (*env)->CallObjectMethod(env, format, parse, s);
        if (!(*env)->ExceptionCheck(env) && number != NULL) {
            value = (*env)->CallDoubleMethod(env, number, double_value);
            (*env)->DeleteLocalRef(env, number);
            if (!(*env)->ExceptionCheck(env)) return value;
        }
        (*env)->ExceptionClear(env);
    }
    copy = copy_jstring(env, s);
    if (copy == NULL) return 0.0;
    for (c = copy; *c != '\0'; c++) {
        if (*c == ',') *c = '.';
    }
    value = strtod(copy, NULL);
    free(copy);
    return value;
}

/* ----- pipeline: no analysis ----- */

JNIEXPORT void FN(initializePipeline)(JNIEnv *env, jobject self, jstring dir, jstring multiRfPath,
                                      jstring binRfPath)
{
    char *d = copy_jstring(env, dir);
    (void) self; (void) multiRfPath; (void) binRfPath;
    pthread_mutex_lock(&lock);
    if (working_dir != NULL && !same_string(working_dir, d)) clear_all();
    free(working_dir);
    working_dir = d;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring FN(runPipeline)(JNIEnv *env, jobject self)
{
    (void) self;
    /* only stored and measured by PipelineSync */
    return (*env)->NewStringUTF(env, "{}");
}

/*
 * PipelineSync reads d[0] and d[1] as the start and end of the processed data and stores a
 * summary for every day from d[0] to d[1]. No data was processed: the end lies a day before
 * the start, so no day is stored in any time zone.
 */
JNIEXPORT jdoubleArray FN(getPipelineRunDataspan)(JNIEnv *env, jobject self)
{
    const jdouble span[2] = { 0.0, -86400.0 };
    jdoubleArray result = (*env)->NewDoubleArray(env, 2);
    (void) self;
    if (result != NULL) (*env)->SetDoubleArrayRegion(env, result, 0, 2, span);
    return result;
}

/* SummaryProcessor.processSummaryJson needs the "summary" object and the "segments" array. */
JNIEXPORT jstring FN(summaryJson)(JNIEnv *env, jobject self, jdouble startTime, jdouble endTime,
                                  jboolean useTrainedModel, jdouble latestTimeToOmitMinutes)
{
    (void) self; (void) startTime; (void) endTime; (void) useTrainedModel;
    (void) latestTimeToOmitMinutes;
    return (*env)->NewStringUTF(env, "{\"summary\":{\"steps\":0,\"activities\":[]},\"segments\":[]}");
}

/* Parsed into InferredSummaryModel: all durations 0. */
JNIEXPORT jstring FN(inferredSummaries)(JNIEnv *env, jobject self, jstring geoAreaIdentifier,
                                        jlong relative_time)
{
    (void) self; (void) geoAreaIdentifier; (void) relative_time;
    return (*env)->NewStringUTF(env, "{}");
}

/* Read as name/value pairs by logInternalEvents. */
JNIEXPORT jobjectArray FN(getInternalEvents)(JNIEnv *env, jobject self)
{
    (void) self;
    return empty_array(env, "java/lang/String");
}

JNIEXPORT jobjectArray FN(getRawLocationPoints)(JNIEnv *env, jobject self, jdouble n, jdouble n2)
{
    (void) self; (void) n; (void) n2;
    return empty_array(env, "com/allalix/trace/OriginalTrackPoint");
}

JNIEXPORT void FN(startAnalysis)(JNIEnv *env, jobject self, jstring geoAreaIdentifier)
{
    (void) env; (void) self; (void) geoAreaIdentifier;
}

JNIEXPORT void FN(processDateForAnalysis)(JNIEnv *env, jobject self, jstring text,
                                          jlong relativeTimeDebugOffset)
{
    (void) env; (void) self; (void) text; (void) relativeTimeDebugOffset;
}

JNIEXPORT void FN(finishAnalysis)(JNIEnv *env, jobject self, jstring geoAreaIdentifier)
{
    (void) env; (void) self; (void) geoAreaIdentifier;
}

JNIEXPORT void FN(startSegment)(JNIEnv *env, jobject self, jstring s, jdouble d, jdouble d2,
                                jboolean bl, jlong l)
{
    (void) env; (void) self; (void) s; (void) d; (void) d2; (void) bl; (void) l;
}

JNIEXPORT void FN(insertSubsegment)(JNIEnv *env, jobject self, jstring s, jdouble d, jdouble d2,
                                    jint i, jdouble d3, jdouble d4, jdouble d5, jboolean bl,
                                    jstring string2)
{
    (void) env; (void) self; (void) s; (void) d; (void) d2; (void) i; (void) d3; (void) d4;
    (void) d5; (void) bl; (void) string2;
}

JNIEXPORT void FN(closeSegment)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
}

JNIEXPORT void FN(insertActivityCorrection)(JNIEnv *env, jobject self, jstring s, jstring s2,
                                            jdouble d, jdouble d2)
{
    (void) env; (void) self; (void) s; (void) s2; (void) d; (void) d2;
}

JNIEXPORT void FN(uploadCollection)(JNIEnv *env, jobject self, jstring type, jbyteArray data)
{
    (void) env; (void) self; (void) type; (void) data;
}

/* ----- system state variables ----- */

JNIEXPORT void FN(setSystemStateVariable)(JNIEnv *env, jobject self, jstring s, jint n)
{
    char *name = copy_jstring(env, s);
    struct state_var *v;

    (void) self;
    if (name == NULL) return;
    pthread_mutex_lock(&lock);
    for (v = state_vars; v != NULL && strcmp(v->name, name) != 0; v = v->next) {}
    if (v != NULL) {
        free(name);
    } else if ((v = malloc(sizeof *v)) != NULL) {
        v->name = name;
        v->next = state_vars;
        state_vars = v;
    } else {
        free(name);
    }
    if (v != NULL) v->value = n;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint FN(GetSystemStateVariable)(JNIEnv *env, jobject self, jstring s, jint n)
{
    char *name = copy_jstring(env, s);
    struct state_var *v;
    jint value = n;

    (void) self;
    if (name == NULL) return n;
    pthread_mutex_lock(&lock);
    for (v = state_vars; v != NULL; v = v->next) {
        if (strcmp(v->name, name) == 0) {
            value = v->value;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    free(name);
    return value;
}

/* ----- places ----- */

JNIEXPORT jlong FN(getMaxPlaceId)(JNIEnv *env, jobject self)
{
    jlong max;
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    max = max_place_id();
    pthread_mutex_unlock(&lock);
    return max;
}

JNIEXPORT jlong FN(CreatePlaceAtTime)(JNIEnv *env, jobject self, jdouble lat, jdouble lng,
                                      jstring name, jstring type, jstring hiddenDataToSave,
                                      jdouble rearrivaltime, jdouble fade)
{
    char *n = copy_jstring(env, name), *t = copy_jstring(env, type);
    char *e = copy_jstring(env, hiddenDataToSave);
    jlong id;

    (void) self; (void) rearrivaltime; (void) fade;
    pthread_mutex_lock(&lock);
    id = max_place_id() + 1;
    store_place(id, lat, lng, n, t, e);
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT void FN(UpdatePlaceAtTime)(JNIEnv *env, jobject self, jlong id, jdouble lat, jdouble lng,
                                     jstring name, jstring type, jstring hidden_data_string,
                                     jdouble radius, jdouble fade, jdouble rearrivaltime)
{
    char *n = copy_jstring(env, name), *t = copy_jstring(env, type);
    char *e = copy_jstring(env, hidden_data_string);

    (void) self; (void) radius; (void) fade; (void) rearrivaltime;
    pthread_mutex_lock(&lock);
    store_place(id, lat, lng, n, t, e);
    pthread_mutex_unlock(&lock);
}

/* Six strings per place, as bootstrapPlaces writes them: id, type, name, extra, lat, lon. */
JNIEXPORT void FN(insertPlacesForSync)(JNIEnv *env, jobject self, jobjectArray values)
{
    jclass format_class, number_class;
    jobject format = NULL;
    jmethodID parse = NULL, double_value = NULL;
    jsize count, i;

    (void) self;
    if (values == NULL) return;
    format_class = (*env)->FindClass(env, "java/text/NumberFormat");
    number_class = (*env)->FindClass(env, "java/lang/Number");
    if (format_class != NULL && number_class != NULL) {
        jmethodID get_instance = (*env)->GetStaticMethodID(env, format_class, "getInstance",
                "()Ljava/text/NumberFormat;");
        parse = (*env)->GetMethodID(env, format_class, "parse", "(Ljava/lang/String;)Ljava/lang/Number;");
        double_value = (*env)->GetMethodID(env, number_class, "doubleValue", "()D");
        if (get_instance != NULL && parse != NULL && double_value != NULL) {
            format = (*env)->CallStaticObjectMethod(env, format_class, get_instance);
        }
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        format = NULL;
    }

    count = (*env)->GetArrayLength(env, values) / 6;
    for (i = 0; i < count; i++) {
        jstring f[6];
        char *id_text;
        jlong id;
        double lat, lng;
        char *type, *name, *extra;
        int k;

        for (k = 0; k < 6; k++) f[k] = (*env)->GetObjectArrayElement(env, values, i * 6 + k);
        id_text = copy_jstring(env, f[0]);
        id = id_text != NULL ? strtoll(id_text, NULL, 10) : 0;
        free(id_text);
        type = copy_jstring(env, f[1]);
        name = copy_jstring(env, f[2]);
        extra = copy_jstring(env, f[3]);
        lat = parse_number(env, format, parse, double_value, f[4]);
        lng = parse_number(env, format, parse, double_value, f[5]);
        for (k = 0; k < 6; k++) {
            if (f[k] != NULL) (*env)->DeleteLocalRef(env, f[k]);
        }

        pthread_mutex_lock(&lock);
        store_place(id, lat, lng, name, type, extra);
        pthread_mutex_unlock(&lock);
    }
}

JNIEXPORT jobjectArray FN(getNearbyPlaces)(JNIEnv *env, jobject self, jdouble lat, jdouble lng,
                                           jdouble radius)
{
    struct place **items = NULL, *p;
    jobjectArray result;
    int n = 0;

    (void) self;
    pthread_mutex_lock(&lock);
    items = place_buffer();
    for (p = places; items != NULL && p != NULL; p = p->next) {
        if (distance_m(lat, lng, p->lat, p->lng) <= radius) items[n++] = p;
    }
    result = place_array(env, items, n);
    pthread_mutex_unlock(&lock);
    free(items);
    return result;
}

/* Case-insensitive through Java's own String.toLowerCase(Locale.ROOT) and contains. */
JNIEXPORT jobjectArray FN(getNamedPlacesContainingString)(JNIEnv *env, jobject self,
                                                          jstring matchString)
{
    jclass string_class, locale_class;
    jmethodID lower, contains;
    jfieldID root_field;
    jobject root;
    jstring match;
    struct place **items = NULL, *p;
    jobjectArray result;
    int n = 0;

    (void) self;
    if (matchString == NULL) return empty_array(env, PLACE_CLASS);
    string_class = (*env)->FindClass(env, "java/lang/String");
    locale_class = (*env)->FindClass(env, "java/util/Locale");
    if (string_class == NULL || locale_class == NULL) return NULL;
    lower = (*env)->GetMethodID(env, string_class, "toLowerCase",
            "(Ljava/util/Locale;)Ljava/lang/String;");
    contains = (*env)->GetMethodID(env, string_class, "contains", "(Ljava/lang/CharSequence;)Z");
    root_field = (*env)->GetStaticFieldID(env, locale_class, "ROOT", "Ljava/util/Locale;");
    if (lower == NULL || contains == NULL || root_field == NULL) return NULL;
    root = (*env)->GetStaticObjectField(env, locale_class, root_field);
    match = (*env)->CallObjectMethod(env, matchString, lower, root);
    if ((*env)->ExceptionCheck(env)) return NULL;

    pthread_mutex_lock(&lock);
    items = place_buffer();
    for (p = places; items != NULL && p != NULL; p = p->next) {
        jstring name, name_lower;
        jboolean found;

        if (p->name == NULL || p->name[0] == '\0') continue;
        name = (*env)->NewStringUTF(env, p->name);
        name_lower = (*env)->CallObjectMethod(env, name, lower, root);
        if ((*env)->ExceptionCheck(env)) break;
        found = (*env)->CallBooleanMethod(env, name_lower, contains, match);
        if ((*env)->ExceptionCheck(env)) break;
        if (found) items[n++] = p;
        (*env)->DeleteLocalRef(env, name_lower);
        (*env)->DeleteLocalRef(env, name);
    }
    result = (*env)->ExceptionCheck(env) ? NULL : place_array(env, items, n);
    pthread_mutex_unlock(&lock);
    free(items);
    return result;
}

/* The held places in the order first stored, at most numberToFind of them. */
JNIEXPORT jobjectArray FN(getFrequentPlaces)(JNIEnv *env, jobject self, jint numberToFind)
{
    struct place **items = NULL, *p;
    jobjectArray result;
    int n = 0;

    (void) self;
    pthread_mutex_lock(&lock);
    items = place_buffer();
    for (p = places; items != NULL && p != NULL && n < numberToFind; p = p->next) items[n++] = p;
    result = place_array(env, items, n);
    pthread_mutex_unlock(&lock);
    free(items);
    return result;
}

/* ----- hotspots ----- */

/* n3 is the place id, n4 and n5 the from and to times (UseOfTimePlaceDetailActivity). */
JNIEXPORT void FN(addHotspot)(JNIEnv *env, jobject self, jstring string, jdouble n, jdouble n2,
                              jlong n3, jlong n4, jlong n5)
{
    char *type = copy_jstring(env, string);
    struct hotspot *h;

    (void) self;
    pthread_mutex_lock(&lock);
    for (h = hotspots; h != NULL && !(same_string(h->type, type) && h->place_id == n3); h = h->next) {}
    if (h != NULL) {
        free(type);
    } else if ((h = malloc(sizeof *h)) != NULL) {
        struct hotspot **link = &hotspots;
        while (*link != NULL) link = &(*link)->next;
        h->type = type;
        h->place_id = n3;
        h->next = NULL;
        *link = h;
    } else {
        free(type);
    }
    if (h != NULL) {
        h->lat = n;
        h->lng = n2;
        h->from = n4;
        h->to = n5;
    }
    pthread_mutex_unlock(&lock);
}

/* Called with the hotspot's getId(), which is its place id. */
JNIEXPORT void FN(deleteHotspotWithId)(JNIEnv *env, jobject self, jstring string, jlong n)
{
    char *type = copy_jstring(env, string);
    struct hotspot **link = &hotspots;

    (void) self;
    pthread_mutex_lock(&lock);
    while (*link != NULL) {
        struct hotspot *h = *link;
        if (same_string(h->type, type) && h->place_id == n) {
            *link = h->next;
            free(h->type);
            free(h);
        } else {
            link = &h->next;
        }
    }
    pthread_mutex_unlock(&lock);
    free(type);
}

/*
 * HotspotModel(LocationModel location, String type, String name, String extra, long from,
 * long to, long placeId); the name is that of the held place with the place id, if any.
 */
JNIEXPORT jobjectArray FN(getHotspots)(JNIEnv *env, jobject self, jstring string)
{
    char *type = copy_jstring(env, string);
    jclass cls, location_class;
    jmethodID ctor, location_ctor;
    jobjectArray result = NULL;
    struct hotspot *h;
    int n = 0, i = 0;

    (void) self;
    cls = (*env)->FindClass(env, HOTSPOT_CLASS);
    location_class = cls == NULL ? NULL : (*env)->FindClass(env, LOCATION_CLASS);
    if (location_class == NULL) goto done;
    ctor = (*env)->GetMethodID(env, cls, "<init>",
            "(L" LOCATION_CLASS ";Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JJJ)V");
    location_ctor = (*env)->GetMethodID(env, location_class, "<init>", "(DD)V");
    if (ctor == NULL || location_ctor == NULL) goto done;

    pthread_mutex_lock(&lock);
    for (h = hotspots; h != NULL; h = h->next) {
        if (same_string(h->type, type)) n++;
    }
    result = (*env)->NewObjectArray(env, n, cls, NULL);
    for (h = hotspots; result != NULL && h != NULL; h = h->next) {
        struct place *p;
        jobject location, model;
        jstring name;

        if (!same_string(h->type, type)) continue;
        p = find_place(h->place_id);
        location = (*env)->NewObject(env, location_class, location_ctor, h->lat, h->lng);
        name = location != NULL && p != NULL ? new_jstring(env, p->name) : NULL;
        model = (*env)->ExceptionCheck(env) ? NULL
                : (*env)->NewObject(env, cls, ctor, location, string, name, NULL,
                                    h->from, h->to, h->place_id);
        if ((*env)->ExceptionCheck(env)) {
            result = NULL;
            break;
        }
        (*env)->SetObjectArrayElement(env, result, i++, model);
        (*env)->DeleteLocalRef(env, model);
        if (name != NULL) (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, location);
    }
    pthread_mutex_unlock(&lock);
done:
    free(type);
    return result;
}
