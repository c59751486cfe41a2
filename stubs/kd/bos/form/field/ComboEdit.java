// Stand-in for the platform's combo field control.
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
}
