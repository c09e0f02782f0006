/*
 * Tests for expression_dat that load a table from a delimited file or an in-memory matrix, then
 * check each stage: median-of-ratios size factors, the two rules for choosing a gene's window of
 * neighbours by mean, the conf-weighted Bayesian SD and degrees of freedom, Benjamini-Hochberg
 * adjustment, result ordering and file output. The helpers run the stages in the order the class
 * needs: normalization, then estimate_background_variance, then ttest. The last test shows that a
 * stage called before the one it depends on returns early and leaves its fields null.
 */
package mirirel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class expression_datTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so the written files
     * never collide.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final double EPS = 1e-9;
    /**
     * A pair of values 2 apart has sample SD sqrt(2), e.g. (2, 4); the window table's SDs are
     * multiples of this.
     */
    static final double U = Math.sqrt(2);

    // 20 genes, 3 control then 3 experiment columns about 1.5 times the controls; gene05 is 4-fold
    // up and gene12 4-fold down beyond that.
    static expression_dat table(int conf) throws IOException {
        // Window size 7 and 3 control then 3 experiment columns; only conf varies between tests.
        return new expression_dat("examples/sample.tsv", "\t", 7, conf, 3, 3);
    }

    static ArrayList<String> names(int n) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            names.add("g" + i);
        }
        return names;
    }

    // Gene means 1, 3, 6, 12, 17 with control SDs 0, 1, 2, 2, 3 times sqrt(2). Each gene is
    // (a, b, b, a), and the log ratios are symmetric around the flat gene, so every size factor is 1.
    static expression_dat windowTable() {
        double[][] m = {{1, 1, 1, 1}, {2, 4, 4, 2}, {8, 4, 4, 8}, {10, 14, 14, 10}, {20, 14, 14, 20}};
        // Window size 3, with 2 control and 2 experiment columns. Each row mirrors its control
        // pair in the experiment pair, so both groups get the same SDs and expected values.
        return new expression_dat(m, names(5), 3, 10, 2, 2);
    }

    static expression_dat estimated(expression_dat dat, boolean isNew) {
        dat.normalization();
        dat.estimate_background_variance(isNew);
        return dat;
    }

    static expression_dat tested(int conf, boolean isNew) throws IOException {
        expression_dat dat = estimated(table(conf), isNew);
        dat.ttest();
        return dat;
    }

    /**
     * Commons Math divides by n-1 here, matching the sample SD the class is checked against.
     */
    static double sd(double... values) {
        return new StandardDeviation().evaluate(values);
    }

    @Test
    public void loadsDelimitedFile() throws IOException {
        File f = tmp.newFile("t.csv");
        Files.write(f.toPath(), "gene,c1,e1\ng1,1.5,2\ng2,3,4.25\n".getBytes());
        expression_dat dat = new expression_dat(f.getPath(), ",", 3, 10, 1, 1);
        // The header row is kept whole, including the label of the name column, while each later
        // row's first field becomes its row name.
        assertArrayEquals(new String[]{"gene", "c1", "e1"}, dat.col_names);
        assertEquals(Arrays.asList("g1", "g2"), dat.row_names);
        assertArrayEquals(new double[]{1.5, 2}, dat.matrix.get(0), 0);
        assertArrayEquals(new double[]{3, 4.25}, dat.matrix.get(1), 0);
    }

    @Test
    public void copiesInMemoryMatrix() {
        double[][] m = {{1, 2}, {3, 4}};
        ArrayList<String> names = names(2);
        expression_dat dat = new expression_dat(m, names, 3, 10, 1, 1);
        m[0][0] = 99;
        names.set(0, "changed");
        // The constructor copies both the matrix and the name list, so later edits by the caller
        // do not reach it.
        assertArrayEquals(new double[]{1, 2}, dat.matrix.get(0), 0);
        assertEquals("g0", dat.row_names.get(0));
    }

    @Test
    public void normalizationUsesMedianOfRatiosWithoutZeroGenes() throws IOException {
        // Ratios of sample 0 to the geometric mean are 0.5, 1 and 0.25 (median 0.5), of sample 1
        // 2, 1 and 4 (median 2). The genes with a zero are left out.
        double[][] m = {{1, 4}, {2, 2}, {1, 16}, {0, 5}, {0, 7}, {9, 0}};
        expression_dat dat = new expression_dat(m, names(6), 3, 10, 1, 1);
        dat.normalization();
        assertArrayEquals(new double[]{0.5, 2}, dat.sizeFactors, EPS);

        File f = tmp.newFile("norm.txt");
        dat.output_normalized_data(f.getPath());
        List<String> lines = Files.readAllLines(f.toPath());
        // The header names columns by group and index, not by the input's column names; 7 lines
        // are the header plus 6 genes.
        assertEquals("ctrl0\tExpr0", lines.get(0));
        assertEquals(7, lines.size());
        // Each value is divided by its sample's size factor: 1/0.5 = 2 and 4/2 = 2 for the first
        // gene. Zeros stay zero.
        double[][] expected = {{2, 2}, {4, 1}, {2, 8}, {0, 2.5}, {0, 3.5}, {18, 0}};
        for (int i = 0; i < expected.length; i++) {
            String[] fields = lines.get(i + 1).split("\t");
            assertEquals(expected[i][0], Double.parseDouble(fields[0]), EPS);
            assertEquals(expected[i][1], Double.parseDouble(fields[1]), EPS);
        }
    }

    @Test
    public void classicWindowIsCentredOnSortedMean() {
        expression_dat dat = estimated(windowTable(), false);
        // The averaged SDs are window means: gene 0 averages 0 and U over its clipped window {0,
        // 1} giving U/2, and gene 2 averages U, 2U and 2U giving 5U/3.
        double[] expected = {U / 2, U, 5 * U / 3, 7 * U / 3, 2.5 * U};
        assertArrayEquals(expected, dat.rasdCtrl, EPS);
        assertArrayEquals(expected, dat.rasdExpr, EPS);
    }

    @Test
    public void newWindowGrowsTowardNearerMean() {
        // Mean 6 is nearer to 3 and then to 1 than to 12, so its window is the three lowest genes.
        expression_dat dat = estimated(windowTable(), true);
        // Gene 2's window {0, 1, 2} averages 0, U and 2U, giving U. The other genes' windows match
        // the classic rule.
        double[] expected = {U / 2, U, U, 7 * U / 3, 2.5 * U};
        assertArrayEquals(expected, dat.rasdCtrl, EPS);
        assertArrayEquals(expected, dat.rasdExpr, EPS);
    }

    @Test
    public void oneSampleGroupsPoolTheirOwnWindow() {
        double[][] m = {{1, 1}, {3, 3}, {6, 6}, {12, 12}, {17, 17}};
        expression_dat classic = estimated(new expression_dat(m, names(5), 3, 10, 1, 1), false);
        // With one sample per group there is no per-gene SD, so each value is the SD of the
        // window's own values, clipped at both ends.
        double[] expected = {sd(1, 3), sd(1, 3, 6), sd(3, 6, 12), sd(6, 12, 17), sd(12, 17)};
        assertArrayEquals(expected, classic.rasdCtrl, EPS);
        assertArrayEquals(expected, classic.rasdExpr, EPS);

        expression_dat nearest = estimated(new expression_dat(m, names(5), 3, 10, 1, 1), true);
        // As with the window table, mean 6 takes 3 then 1 before 12.
        expected[2] = sd(1, 3, 6);
        assertArrayEquals(expected, nearest.rasdCtrl, EPS);
        assertArrayEquals(expected, nearest.rasdExpr, EPS);
    }

    @Test
    public void confWeightsBayesSDAndDegreesOfFreedom() throws IOException {
        expression_dat dat = tested(4, false);
        for (int i = 0; i < dat.row_names.size(); i++) {
            double rasd = dat.rasdCtrl[i], std = dat.stdCtrl[i];
            // With n = 3 the weights are conf and n-1 = 2, over conf + n - 2 = 5.
            assertEquals(Math.sqrt((4 * rasd * rasd + 2 * std * std) / 5), dat.bayesSDC[i], EPS);
            // 3 and 3 samples with conf 4: df is 4 + 2*4 - 2 = 10
            double t = dat.tstat(3, 3, dat.meanCtrl[i], dat.meanExpr[i], dat.bayesSDC[i], dat.bayesSDE[i])[0];
            // The p-value is two-sided: twice the lower tail at -|t|.
            assertEquals(2 * new TDistribution(10).cumulativeProbability(-Math.abs(t)), dat.pVal[i], 1e-6);
        }
    }

    @Test
    public void ttestFindsChangedGenesWithFoldSign() throws IOException {
        expression_dat dat = tested(10, false);
        int up = dat.row_names.indexOf("gene05"), down = dat.row_names.indexOf("gene12");
        // Fold is signed: a down gene shows as a negative ratio, so no fold lies between -1 and 1.
        assertTrue(dat.fold[up] > 3.5);
        assertTrue(dat.fold[down] < -3.5);
        for (int i = 0; i < dat.row_names.size(); i++) {
            assertEquals(i == up || i == down, dat.pAdj[i] < 0.05);
            assertTrue(dat.pAdj[i] >= dat.pVal[i]);
            assertTrue(Math.abs(dat.fold[i]) >= 1);
        }
    }

    @Test
    public void benjaminiHochbergStepsUpInInputOrder() {
        // sorted 0.01, 0.03, 0.04 adjust to 0.03, 0.04, 0.04
        double[] adjusted = new expression_dat(new double[0][], names(0), 3, 10, 1, 1).pval_adjust_BH(new double[]{0.04, 0.01, 0.03});
        assertArrayEquals(new double[]{0.04, 0.03, 0.04}, adjusted, EPS);
    }

    @Test
    public void resultIsInAscendingPValOrder() throws IOException {
        expression_dat dat = tested(10, true);
        String[] lines = dat.get_result().toString().split("\n");
        // One header line plus the 20 genes; field 2 is the p-value.
        assertEquals(21, lines.length);
        assertTrue(lines[0].startsWith("gene\tFC\tpVal\tpAdj\t"));
        assertTrue(lines[1].startsWith("gene05\t") || lines[1].startsWith("gene12\t"));
        assertTrue(lines[2].startsWith("gene05\t") || lines[2].startsWith("gene12\t"));
        for (int i = 2; i < lines.length; i++) {
            assertTrue(Double.parseDouble(lines[i - 1].split("\t")[2]) <= Double.parseDouble(lines[i].split("\t")[2]));
        }
    }

    @Test
    public void outputWritesTheResultToTheFileThatIsNewNames() throws IOException {
        String[] files = {"result.cyber-t.txt", "result.cyber-tplus.txt"};
        boolean[] isNew = {false, true};
        for (int k = 0; k < 2; k++) {
            File f = new File(files[k]);
            // Deleting the file before the run keeps a stale copy from passing. output runs every
            // stage itself on the fresh table and names the file by isNew.
            f.delete();
            expression_dat dat = table(10);
            dat.output(isNew[k]);
            assertEquals(dat.get_result().toString(), new String(Files.readAllBytes(f.toPath())));
            f.delete();
        }
    }

    @Test
    public void callsOutOfOrderReturnEarly() throws IOException {
        expression_dat dat = table(10);
        assertNull(dat.get_result());
        dat.estimate_background_variance(false);
        // Variance estimation before normalization leaves rasdCtrl null.
        assertNull(dat.rasdCtrl);

        expression_dat early = table(10);
        early.ttest();
        assertNull(early.pVal);
        assertNull(early.get_result());
    }
}
