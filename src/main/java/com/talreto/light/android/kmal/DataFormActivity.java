/*
 * Runs an ad-hoc command on the server and draws each step's notes, instructions and form fields
 * as views. Submitting reads those views back into an answer form and executes the command again,
 * until the command leaves the executing status. Network calls run on a worker thread and the
 * result returns to the main thread through runOnUiThread. The RemoteCommand is created on the
 * first run and reused for every later step. The inputs map ties each shown field variable to its
 * view, which is how answerForm finds the values.
 */
package com.talreto.light.android.kmal;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talreto.light.R;
import com.talreto.light.ui.adapters.FormOptionAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.commands.AdHocCommand;
import org.jivesoftware.smackx.commands.AdHocCommandManager;
import org.jivesoftware.smackx.commands.AdHocCommandNote;
import org.jivesoftware.smackx.commands.RemoteCommand;

/**
 * An ad-hoc command (XEP-0050) run on the server: extras "account" (the account that runs it),
 * "jid" (the server), "node" (the command) and "name" (the title: a String, or a string resource
 * id). Shows the form the server returns, sends the answers, then shows the server's result.
 */
public class DataFormActivity extends AppCompatActivity {

    /**
     * Null until the first worker thread creates it; afterwards the main thread reads its notes,
     * form and status.
     */
    private RemoteCommand command;
    /**
     * Read in full in onCreate; "name" is fetched untyped because it may be a String or an int
     * resource id.
     */
    private Bundle extras;
    private LinearLayout fieldsLayout;
    private Button submitButton;
    // the input view of each field shown, by field variable
    private final Map<String, View> inputs = new LinkedHashMap<String, View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_dataform);
        extras = getIntent().getExtras();
        Object name = extras.get("name");
        // An Integer is looked up as a string resource; anything else goes through String.valueOf,
        // so a missing name shows as "null".
        setTitle(name instanceof Integer ? getString((Integer) name) : String.valueOf(name));
        fieldsLayout = (LinearLayout) findViewById(R.id.screens_form_fields);
        submitButton = (Button) findViewById(R.id.screens_form_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // answerForm builds on the command's current form, and the button is only visible
                // while the command is executing.
                runCommand(answerForm());
            }
        });
        // The first run has no answers: it starts the command and fetches its first stage.
        runCommand(null);
    }

    // executes the command, with the answers once there are any, away from the main thread
    private void runCommand(final Form answers) {
        // Disabled while a request is out, so a second tap cannot send twice; showForm or the
        // error path enables it again.
        submitButton.setEnabled(false);
        new Thread() {
            @Override
            public void run() {
                try {
                    // The command is built once from the account's connection, server jid and
                    // node; later steps reuse the same object.
                    if (command == null) command = AdHocCommandManager.getAddHocCommandsManager(MelodyService.getInstance()
                            .getConnection(extras.getString("account"))).getRemoteCommand(extras.getString("jid"), extras.getString("node"));
                    // Null answers start the command; otherwise the answers are sent for the
                    // current stage.
                    if (answers == null) command.execute();
                    else command.execute(answers);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showForm();
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            submitButton.setEnabled(true);
                            // no message: no connection for the account
                            Toast.makeText(DataFormActivity.this, e.getMessage() != null ? e.getMessage()
                                    : getString(R.string.notconnectedtotheprogram), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }.start();
    }

    private void showForm() {
        // Each stage replaces the previous stage's views and their entries in inputs.
        fieldsLayout.removeAllViews();
        inputs.clear();
        // Notes come first, then the form instructions, then the fields in the form's order.
        for (AdHocCommandNote note : command.getNotes()) addText(note.getValue());
        Form form = command.getForm();
        if (form != null) {
            if (form.getInstructions().length() > 0) addText(form.getInstructions());
            for (Iterator<FormField> fields = form.getFields(); fields.hasNext(); ) addField(fields.next());
        }
        // Any status other than executing ends the exchange, so the submit button is hidden.
        boolean executing = command.getStatus() == AdHocCommand.Status.executing;
        // A finished command with nothing to show gets the "done" text, so the page is not left
        // blank.
        if (!executing && fieldsLayout.getChildCount() == 0) addText(getString(R.string.screens_form_done));
        submitButton.setVisibility(executing ? View.VISIBLE : View.GONE);
        submitButton.setEnabled(true);
    }

    private TextView addText(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        fieldsLayout.addView(view);
        return view;
    }

    private void addField(FormField field) {
        String type = field.getType();
        // Hidden fields get no view and no entry in inputs.
        if (FormField.TYPE_HIDDEN.equals(type)) return;
        List<String> values = new ArrayList<String>();
        for (Iterator<String> it = field.getValues(); it.hasNext(); ) values.add(it.next());
        // Several values are shown one per line: ["a", "b"] becomes "a\nb".
        String value = android.text.TextUtils.join("\n", values);
        // A fixed field is plain text with no input.
        if (FormField.TYPE_FIXED.equals(type)) {
            addText(value);
            return;
        }
        // The field's label, or its variable when it has no label.
        addText(field.getLabel() != null ? field.getLabel() : field.getVariable());
        View input;
        if (FormField.TYPE_BOOLEAN.equals(type)) {
            CheckBox box = new CheckBox(this);
            // Only "1" or "true" checks the box; any other value, including empty, leaves it
            // unchecked.
            box.setChecked(value.equals("1") || value.equals("true"));
            input = box;
        } else if (FormField.TYPE_LIST_SINGLE.equals(type) || FormField.TYPE_LIST_MULTI.equals(type)) {
            // List-single and list-multi fields both become a spinner, which lets the user pick
            // one option.
            Spinner spinner = new Spinner(this);
            FormOptionAdapter adapter = new FormOptionAdapter(this, field.getOptions());
            spinner.setAdapter(adapter);
            // Selects the option whose value is among the current values; when several match, the
            // last one stays selected.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (values.contains(adapter.getItem(i).getValue())) spinner.setSelection(i);
            }
            input = spinner;
        } else {
            EditText text = new EditText(this);
            text.setText(value);
            if (FormField.TYPE_TEXT_PRIVATE.equals(type)) {
                // Text-private input is masked like a password; text-multi and jid-multi allow
                // several lines.
                text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else if (FormField.TYPE_TEXT_MULTI.equals(type) || FormField.TYPE_JID_MULTI.equals(type)) {
                text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }
            input = text;
        }
        fieldsLayout.addView(input);
        // Keyed by variable; a second field with the same variable replaces the first one's view.
        inputs.put(field.getVariable(), input);
    }

    private Form answerForm() {
        // The answer form comes from the stage now shown; fields with no entry in inputs get no
        // value in this loop.
        Form answers = command.getForm().createAnswerForm();
        for (Map.Entry<String, View> entry : inputs.entrySet()) {
            FormField field = answers.getField(entry.getKey());
            View input = entry.getValue();
            if (input instanceof CheckBox) {
                // A boolean answer is sent as "1" or "0".
                field.addValue(((CheckBox) input).isChecked() ? "1" : "0");
            } else if (input instanceof Spinner) {
                FormField.Option option = (FormField.Option) ((Spinner) input).getSelectedItem();
                // With no option selected, the field gets no value.
                if (option != null) field.addValue(option.getValue());
            } else {
                String text = ((EditText) input).getText().toString();
                // Each line becomes its own value: "a\nb" gives ["a", "b"], and an empty box adds
                // nothing.
                if (text.length() > 0) field.addValues(Arrays.asList(text.split("\n")));
            }
        }
        return answers;
    }
}
