// Stand-in for the server core: a property definition (its name).
package org.talleto.descriptor.property;

public class Property implements java.io.Serializable {

    private String name;

    public Property() {
    }

    public Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    private java.util.List<PredefinedValue> predefinedValues = new java.util.ArrayList<>();
    private boolean closedPredefinedValues;
    private boolean multipleChoice;

    public java.util.List<PredefinedValue> getPredefinedValues() {
        return predefinedValues;
    }

    public void setPredefinedValues(java.util.List<PredefinedValue> predefinedValues) {
        this.predefinedValues = predefinedValues;
    }

    /**
     * Only the predefined values may be chosen.
     */
    public boolean isClosedPredefinedValues() {
        return closedPredefinedValues;
    }

    public void setClosedPredefinedValues(boolean closedPredefinedValues) {
        this.closedPredefinedValues = closedPredefinedValues;
    }

    public boolean isMultipleChoice() {
        return multipleChoice;
    }

    public void setMultipleChoice(boolean multipleChoice) {
        this.multipleChoice = multipleChoice;
    }

    public int getValueCount() {
        return predefinedValues.size();
    }

    public PropertyType getPropertyType() {
        if (!closedPredefinedValues) {
            return PropertyType.ANY_VALUE;
        }
        return multipleChoice ? PropertyType.MULTI_SELECT : PropertyType.SINGLE_SELECT;
    }

    /**
     * The predefined values, comma separated.
     */
    public String getFormattedValues() {
        return predefinedValues.stream().map(PredefinedValue::getValue).collect(java.util.stream.Collectors.joining(", "));
    }
}
