/*
 * Name and label that stay fixed once built, paired with a value that setValue can replace; the
 * constructor takes them in name, value, label order and stores them unchecked, nulls included.
 */
package com.talreto.light.chat;

/**
 * A name, value and label triple.
 */
public class LabelValue {
    private String name;
    private String value;
    private String label;


    public LabelValue(String name, String value,String label) {
        this.name = name;
        this.value = value;
        this.label = label;
    }




    public String getName() {
        return name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }


}
