package com.melnenix.echos.appbuilder.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

/**
 * The console mode's prompts, answered on the program's input as a person or a script types them (no terminal:
 * the answers come through standard input).
 */
public class ConsoleUITest {

    private final InputStream in = System.in;
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream shown = new ByteArrayOutputStream();

    @After
    public void restore() {
        System.setIn(in);
        System.setOut(out);
    }

    private ConsoleUI console(String typed) throws Exception {
        System.setIn(new ByteArrayInputStream(typed.getBytes("UTF-8")));
        System.setOut(new PrintStream(shown, true, "UTF-8"));
        return new ConsoleUI();
    }

    @Test
    public void enterTakesADefaultWithAPercentSign() throws Exception {
        ConsoleUI ui = console("\n");

        assertEquals("50%", ui.prompt("Load", false, false, "50%"));
        assertTrue(shown.toString("UTF-8"), shown.toString("UTF-8").contains("Load [Default=50%]: "));
    }

    @Test
    public void answersTypedAheadAreEachTakenInTurn() throws Exception {
        ConsoleUI ui = console("Team notes\n8390\ny\n");

        assertEquals("Team notes", ui.prompt("Title", true, false, null));
        assertEquals("8390", ui.prompt("Port", true, false, "8080"));
        assertTrue(ui.promptBoolean("Is this correct?", true));
    }
}
