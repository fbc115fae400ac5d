/*
 * Serializable result pairing a patient record with a flag for whether it was modified or created.
 */
package ir.bravalia.shafadoc.Models;

import java.io.Serializable;

public class PatientAddResponse implements Serializable {

    /**
     * Boxed, so it may be null when unset; unboxing null throws.
     */
    private Boolean modifiedOrCreated;
    private Patient patient;

    public Boolean getModifiedOrCreated() {
        return modifiedOrCreated;
    }

    public void setModifiedOrCreated(Boolean modifiedOrCreated) {
        this.modifiedOrCreated = modifiedOrCreated;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

}
