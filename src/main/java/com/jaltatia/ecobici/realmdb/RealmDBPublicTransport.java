/*
 * Stores and reads transport map entries in the default Realm, each tagged with a type string
 * chosen by the caller. One loader reads JSON objects with name, icon and coordinates, and the
 * other reads objects with name, color, width and path; both give each row an id one above the
 * current maximum. Every public method opens the shared realm field itself if it is still null.
 * Each one catches its own errors, cancelling any open transaction and logging instead of
 * throwing. After close this instance does not reopen the Realm.
 */
package com.jaltatia.ecobici.realmdb;

import android.content.Context;
import android.util.Log;

import com.jaltatia.ecobici.modelrealm.PublicTransportRealm;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.exceptions.RealmMigrationNeededException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealmDBPublicTransport {
    /**
     * Shared by all methods; it stays null when the constructor's open fails, and each method then
     * opens the default instance itself before use.
     */
    Realm realm = null;
    private static final String TAG = "RealmDBPublicTransport";
    /**
     * Kept so methods can call Realm.init again when they must open the Realm lazily.
     */
    Context context;

    /**
     * If the stored schema needs a migration, the file is deleted with a default configuration
     * instead, leaving realm null so the next method call opens a fresh, empty file; a failed
     * delete is only logged.
     */
    public RealmDBPublicTransport(Context ctx) {
        try {
            context = ctx;
            Realm.init(context);
            realm = Realm.getDefaultInstance();
        } catch (RealmMigrationNeededException e) {
            Log.i(TAG, "migration needed");
            try {
                Realm.deleteRealm(new RealmConfiguration.Builder().build());
            } catch (Exception ex) {
                Log.i(TAG, "migration incomplete");
            }
            Log.i(TAG, "migration complete");
        }
    }

    /**
     * Matches rows whose type contains txt as a substring, not only exact matches, and removes
     * them in one transaction; on any failure the transaction is cancelled and none is removed.
     */
    public void deleteAllRecords(String txt) {
        try {
            if(realm == null){
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            realm.beginTransaction();

            RealmResults<PublicTransportRealm> resultado;

            resultado = realm.where(PublicTransportRealm.class).contains("type", txt).findAll();

            resultado.deleteAllFromRealm();

            realm.commitTransaction();
        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e("Deleting CACs", "Unable to delete CACs: " + ex);
        }
    }

    /**
     * Same substring query and all-or-nothing delete as deleteAllRecords.
     */
    public void deleteRecords(String txt) {
        try {
            if(realm == null){
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            realm.beginTransaction();

            RealmResults<PublicTransportRealm> resultado;

            resultado = realm.where(PublicTransportRealm.class).contains("type", txt).findAll();

            resultado.deleteAllFromRealm();

            realm.commitTransaction();
        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e("Deleting CACs", "Unable to delete CACs: " + ex);
        }
    }

    /**
     * Returns managed rows of type STATION whose name equals txt exactly, so they stay readable
     * only while this instance is open and on the thread that opened it; an error returns an empty
     * list.
     */
    public List<PublicTransportRealm> findPubTransport(String txt) {
        List<PublicTransportRealm> list = new ArrayList<PublicTransportRealm>();

        try {
            if(realm == null){
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            realm.beginTransaction();

            RealmResults<PublicTransportRealm> resultado;

            resultado = realm.where(PublicTransportRealm.class).equalTo("type", "STATION").equalTo("name", txt).findAll();
            list.addAll(resultado);

            realm.commitTransaction();
        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e("Deleting CACs", "Unable to delete CACs: " + ex);
        }


        return list;
    }


    /**
     * Appends one row per object under the given type without removing existing rows; a null array
     * writes nothing. All objects go in one transaction, so one bad element cancels the whole
     * batch.
     */
    public void addJSONPublicTransport(JSONArray jsonCAC, String type) {
        Log.d(TAG, "addJSONPublicTransport");
        try {
            if (realm == null) {
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            if (jsonCAC != null) {
                realm.beginTransaction();

                for (int x = 0; x < jsonCAC.length(); x++) {
                    JSONObject jsonObject = jsonCAC.getJSONObject(x);
                    Number currentId;

                    // Increment index
                    if (realm.where(PublicTransportRealm.class).max("id") == null) {
                        // The max query runs inside the open transaction and sees rows copied in
                        // earlier passes, so ids climb by one per element: on an empty table the
                        // first gets 1 and the next gets 2.
                        currentId = 0;
                    } else {
                        currentId = realm.where(PublicTransportRealm.class).max("id").intValue();
                    }

                    int counter = currentId.intValue();
                    counter++;

                    PublicTransportRealm pt = new PublicTransportRealm();

                    pt.setId(counter);
                    // isNull is also true for an absent key, so missing and JSON-null fields both
                    // become "" for text and 0 for coordinates.
                    pt.setName(jsonObject.isNull("name") ? "" : jsonObject.getString("name"));
                    pt.setIcon(jsonObject.isNull("icon") ? "" : jsonObject.getString("icon"));
                    pt.setLatitude(jsonObject.isNull("latitude") ? 0 : jsonObject.getDouble("latitude"));
                    pt.setLongitude(jsonObject.isNull("longitude") ? 0 : jsonObject.getDouble("longitude"));
                    pt.setType(type);

                    realm.copyToRealm(pt);
                }

                realm.commitTransaction();
            }

            Log.d(TAG, "addJSONPublicTransport END");
        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e(TAG, "RealmDBStations: " + ex.getMessage());
        }
    }

    /**
     * Existing rows whose type contains type are deleted first, in their own committed
     * transaction, only when realm is already open; after a lazy open nothing is deleted. An
     * insert failure cannot bring back rows deleted that way.
     */
    public void addJson(JSONArray jsonPath, String type) {
        try {
            if (realm == null) {
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            } else {
                deleteAllRecords(type);
            }

            if (jsonPath != null) {
                realm.beginTransaction();

                for (int x = 0; x < jsonPath.length(); x++) {
                    JSONObject jsonObject = jsonPath.getJSONObject(x);
                    // Counter starts at 1 and adds the current max id: max 41 gives 42, an empty
                    // table gives 1.
                    int counter = 1;
                    Number maxId = realm.where(PublicTransportRealm.class).max("id");
                    if (maxId != null) {
                        counter += realm.where(PublicTransportRealm.class).max("id").intValue();
                    }

                    PublicTransportRealm rRealm = new PublicTransportRealm();

                    rRealm.setId(counter);
                    rRealm.setName(jsonObject.isNull("name") ? "" : jsonObject.getString("name"));
                    rRealm.setColor(jsonObject.isNull("color") ? "" : jsonObject.getString("color"));
                    rRealm.setWidth(jsonObject.isNull("width") ? 0 : jsonObject.getDouble("width"));
                    rRealm.setPath(jsonObject.isNull("path") ? "" : jsonObject.getString("path"));
                    rRealm.setType(type);

                    realm.copyToRealm(rRealm);
                }

                realm.commitTransaction();
            }
        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e(TAG, "RealmDBStations: " + ex.getMessage());
        }
    }

    /**
     * Returns unmanaged copies, without their id, of rows whose type equals tipo exactly, in
     * ascending distanceTo order, so the list stays usable after close; an error returns what was
     * copied so far.
     */
    public ArrayList<PublicTransportRealm> findAllTransport(String tipo) {
        ArrayList<PublicTransportRealm> list = new ArrayList<>();

        try {
            if (realm == null) {
                Realm.init(context);
                realm = Realm.getDefaultInstance();
            }

            RealmResults<PublicTransportRealm> resultado = realm.where(PublicTransportRealm.class).equalTo("type", tipo).findAll();

            resultado = resultado.sort("distanceTo");

            for (PublicTransportRealm pt : resultado) {
                PublicTransportRealm ptNew = new PublicTransportRealm();
                ptNew.setLatitude(pt.getLatitude());
                ptNew.setLongitude(pt.getLongitude());
                ptNew.setType(pt.getType());
                ptNew.setPath(pt.getPath());
                ptNew.setColor(pt.getColor());
                ptNew.setDistanceTo(pt.getDistanceTo());
                ptNew.setIcon(pt.getIcon());
                ptNew.setName(pt.getName());
                ptNew.setWidth(pt.getWidth());
                list.add(ptNew);
            }
        } catch (Exception ex) {
            if (realm != null && realm.isInTransaction()) realm.cancelTransaction();
            Log.e(TAG, "RealmDBStations: " + ex.getMessage());
        }

        return list;
    }

    /**
     * The reference is not cleared, so the null checks will not reopen it and later calls on this
     * instance fail and are only logged.
     */
    public void close() {
        if (realm != null) {
            realm.close();
        }
    }

}
