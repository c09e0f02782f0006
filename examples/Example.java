import java.io.IOException;

import mirirel.expression_dat;

/**
 * Runs the whole pipeline on the tab-separated table named by args[0]: a header line, then a gene
 * name and 3 control then 3 experiment values per row. Writes result.cyber-t.txt and
 * normalized.txt, and prints the result table.
 */
public class Example {

    public static void main(String[] args) throws IOException {
        // windowSize 7 suits a table of about 20 genes; conf 10 as the field's default
        expression_dat dat = new expression_dat(args[0], "\t", 7, 10, 3, 3);
        dat.output(false);
        dat.output_normalized_data("normalized.txt");
        System.out.print(dat.get_result());
    }
}
