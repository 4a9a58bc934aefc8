/*
 * Renders print blocks as one XHTML page for the browser's print dialog. The caller must first
 * hand in the blocks with setPrintBlocks and then call build. build writes a heading with the
 * given title and one bordered table per block into a buffer, then adds the result as a single
 * label under the Print button. Blocks are ordered by application name, module name and host, and
 * each table's rows by parameter name. The Print button asks the browser to print the page and
 * then close it.
 */
package com.melnenix.echos.installer.controllers;

import com.melnenix.echos.installer.controllers.beans.PrintBlock;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Window;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class SummaryPrintWindowView extends Window {

    private Button printButton;
    /**
     * Accumulates the page markup during build; it becomes a component only at the end of build.
     */
    private StringBuilder content;
    private List<PrintBlock> blocks;

    public SummaryPrintWindowView() {
        super("Melnenix Suite Installer -> Print Configuration Window");
        printButton = new Button("Print");
        printButton.setStyleName(Button.STYLE_LINK);
        printButton.addStyleName("print-button-style");
        content = new StringBuilder();
        printButton.addListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                print();
            }
        });
    }

    public Button getPrintButton() {
        return printButton;
    }

    public void setPrintBlocks(List<PrintBlock> blocks) {
        this.blocks = blocks;
    }

    private void print() {
        // Both scripts run in the browser window showing this view, so the print dialog opens
        // first and the window closes after it.
        this.executeJavaScript("print();");
        this.executeJavaScript("self.close();");
    }

    public void build(String title) {

        if (blocks == null) {
            throw new IllegalArgumentException("Paint blocks are not set!");
        }

        addComponent(printButton);
        content.append("<h1> "+ title + " appliance configuration </h1>");

        // Sorting through a TreeSet also drops duplicates: two blocks with the same application,
        // module and host compare as 0, and only the first one added is kept. Null blocks sort
        // first.
        SortedSet<PrintBlock> sortedBlocks = new TreeSet<PrintBlock>(new Comparator<PrintBlock>() {
            @Override
            public int compare(PrintBlock b1, PrintBlock b2) {
                if (b1 == null) {
                    return -1;
                } else if (b2 == null) {
                    return 1;
                }

                int res = b1.getApplicationName().compareTo(b2.getApplicationName());
                if(res == 0) {
                    res = b1.getModuleName().compareTo(b2.getModuleName());
                }
                if (res == 0) {
                    res = b1.getHost().compareTo(b2.getHost());
                }

                return res;
            }
        });

        sortedBlocks.addAll(blocks);

        for (PrintBlock block : sortedBlocks) {
            content.append("<br />");
            content.append("<table width='100%' border='1' cellspacing='0' cellpadding='4'>");

            content.append("<caption>");
            content.append(block.getApplicationName() + ", " + block.getModuleName() + ", " + block.getHost());
            content.append("</caption>");

            content.append("<tr>");
            content.append("<th>Configuration parameter</th>");
            content.append("<th>Configuration value</th>");
            content.append("</tr>");

            // A new set per block keeps each table's rows sorted by parameter key, for example
            // "db.port" before "db.url".
            SortedSet<Map.Entry<String, String>> sortedEntries = new TreeSet<Map.Entry<String, String>>(new Comparator<Map.Entry<String, String>>() {
                @Override
                public int compare(Map.Entry<String, String> e1, Map.Entry<String, String> e2) {
                    String key1 = e1.getKey();
                    String key2 = e2.getKey();
                    if (key1 != null) {
                        return key1.compareTo(key2);
                    } else {
                        return -1;
                    }
                }
            });

            sortedEntries.addAll(block.getPairs().entrySet());

            for(Map.Entry<String, String> entry : sortedEntries) {
                content.append("<tr>");
                content.append("<td>");
                content.append(entry.getKey());
                content.append("</td>");
                content.append("<td>");
                // Values are escaped so that angle brackets in configuration values show as text
                // instead of being read as markup by the XHTML label.
                content.append(sanitize(entry.getValue()));
                content.append("</td>");
                content.append("</tr>");
            }
            
            content.append("</table>");
        }

        // XHTML content mode makes the label render the buffered table markup rather than show it
        // as text.
        addComponent(new Label(content.toString(), Label.CONTENT_XHTML));
    }

    private String sanitize(String s) {
        // replaceAll takes a regular expression, but neither bracket is special there, so every
        // occurrence is replaced literally.
        return s.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }

    
}
