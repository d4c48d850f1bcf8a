/*
 * Sezione holds one entry read from a JSON array element and can be passed between Android
 * components as a Parcelable. loadData fills five string fields from the object at a given index.
 * writeToParcel and the Parcel constructor must handle the fields in the same order: id, title,
 * tipo, colore, img.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONArray;

public class Sezione implements Parcelable {
   public String     id,title,tipo,img;
   /**
    * colore keeps this default until loadData or a parcel sets it.
    */
   public String     colore="#000000";

    /**
     * img starts as an empty string, but id, title and tipo stay null until loaded.
     */
    public Sezione(){
        img="";
    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side would swap fields.
     */
    protected Sezione(Parcel in) {
        id=in.readString();
        title=in.readString();
        tipo=in.readString();
        colore=in.readString();
        img=in.readString();
    }

    public static final Creator<Sezione> CREATOR = new Creator<Sezione>() {
        @Override
        public Sezione createFromParcel(Parcel in) {
            return new Sezione(in);
        }

        @Override
        public Sezione[] newArray(int size) {
            return new Sezione[size];
        }
    };

    /**
     * Assumes i is within sezioni; a bad index or a missing key throws and the error is only
     * logged. Fields set before the failing key keep their new values and later ones keep their
     * old values, so a missing "Color" leaves colore "#000000" and img "".
     */
    public void loadData(JSONArray sezioni,int i){
        try {
            id = sezioni.getJSONObject(i).getString("IDService");
            tipo = sezioni.getJSONObject(i).getString("Tipo");
            title = sezioni.getJSONObject(i).getString("Name");
            colore=sezioni.getJSONObject(i).getString("Color");
            img=sezioni.getJSONObject(i).getString("ImageCopertinaService");
        } catch (Exception e) {
            Log.i("CITYPIZZA","Error parse data"+e.getMessage()+"  "+e.getStackTrace());
        }
    }



    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(tipo);
        dest.writeString(colore);
        dest.writeString(img);
    }
}
