/*
 * Serializable patient record with string identifiers, a mobile number and a Firebase token,
 * exposed both as public fields and through getters and setters.
 */
package ir.bravalia.shafadoc.Models;

import java.io.Serializable;

public class Patient implements Serializable {

    /**
     * Fields are public, so the getters and setters below are optional access paths rather than
     * the only one.
     */
    public String _id;
    public String patient_id;
    public String patient_username;
    public String code_melli;
    public String mobile;
    public String firebase_token;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getPatient_id() {
        return patient_id;
    }

    public void setPatient_id(String patient_id) {
        this.patient_id = patient_id;
    }

    public String getPatient_username() {
        return patient_username;
    }

    public void setPatient_username(String patient_username) {
        this.patient_username = patient_username;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCode_melli() {
        return code_melli;
    }

    public void setCode_melli(String code_melli) {
        this.code_melli = code_melli;
    }


    /**
     * Holds the Firebase token as a plain string; it is part of the serialized form like every
     * other field.
     */
    public String getFirebase_token() {
        return firebase_token;
    }

    public void setFirebase_token(String firebase_token) {
        this.firebase_token = firebase_token;
    }


}
