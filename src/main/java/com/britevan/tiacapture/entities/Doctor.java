package com.britevan.tiacapture.entities;

/**
 * A doctor from the web service's list: the id sent with an upload and the name shown in the
 * spinner.
 */
public class Doctor {

    private String doctor_Id;
    private String doctor_name;

    public String getDoctor_Id() {
        return doctor_Id;
    }

    public void setDoctor_Id(String doctor_Id) {
        this.doctor_Id = doctor_Id;
    }

    public void setDoctor_name(String doctor_name) {
        this.doctor_name = doctor_name;
    }
}
