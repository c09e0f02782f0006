/*
 * Tests each gene (row) for a difference in level between a group of control columns and a group
 * of experimental columns. Raw values are scaled by per-sample median-of-ratios size factors, and
 * per-group means and standard deviations are taken. A windowed background deviation from genes of
 * similar level is blended with each gene's own deviation, and a pooled t statistic becomes a
 * p-value and a Benjamini-Hochberg adjusted value. Stages pass results only through fields, so the
 * order must be normalization, estimate_background_variance, ttest, then get_result or
 * write_output_file; output runs this whole chain.
 */
package mirirel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.descriptive.rank.Median;

/**
 * Holds one gene-by-sample matrix and every intermediate array; each per-gene array is indexed
 * like row_names and matrix.
 */
public class expression_dat {

    String filename;
    /**
     * Window of genes pooled for the background estimate, with (windowSize-1)/2 genes taken on
     * each side where available, so 101 gives 50; both constructors overwrite this default.
     */
    int windowSize = 101;
    /**
     * Weight, as a pseudo-count of observations, given to the windowed background deviation when
     * it is blended with a gene's own; cal_pval also adds 2*conf-2 degrees of freedom from it.
     */
    int conf = 10;
    /**
     * Columns 0..numCtrl-1 of each row are controls and the next numExpr columns are experimental;
     * later columns are never read by the analysis.
     */
    int numCtrl;
    int numExpr;
    /**
     * Header fields, including the label of the row-name column; only the file constructor fills
     * this.
     */
    String col_names[];
    double sizeFactors[];
    double[] meanCtrl;
    double[] meanExpr;
    double[] stdCtrl;
    double[] stdExpr;
    /**
     * Windowed background standard deviations per gene, written by the runavg methods.
     */
    double[] rasdCtrl;
    double[] rasdExpr;
    /**
     * Blend of background and per-gene deviation that tstat uses.
     */
    double[] bayesSDC;
    double[] bayesSDE;
    ArrayList<String> row_names = new ArrayList<String>();
    ArrayList<double[]> matrix = new ArrayList<double[]>();
    double[][] normalized_matrix;
    double[] pVal;
    double[] pAdj;
    /**
     * Signed fold change: experimental over control when that is at least 1, otherwise minus
     * control over experimental, so 2 and -2 both mean a doubling.
     */
    double fold[];

    /**
     * Copies each row into a new array, so later changes to the caller's matrix do not reach this
     * object; filename and col_names stay null.
     */
    public expression_dat(double[][] matrix, ArrayList<String> row_names,int windowSize,int conf,
    int numCtrl,int numExpr) {
        this.row_names.addAll(row_names);
        this.windowSize=windowSize;
        this.conf=conf;
        this.numCtrl=numCtrl;
        this.numExpr=numExpr;        
        for (int i=0;i<matrix.length;i++){
            double tmparray[]=new double[matrix[i].length];
            for (int j=0;j<matrix[i].length;j++)
                tmparray[j]=matrix[i][j];
            this.matrix.add(tmparray);
        }
    }

    /**
     * Reads a header line, then one gene per line, where the first field is the gene name and the
     * rest are parsed as doubles. sep is a regular expression for String.split, and a non-numeric
     * field throws NumberFormatException. Row lengths are not checked against numCtrl+numExpr.
     */
    public expression_dat(String filename, String sep, int windowSize, int conf,int numCtrl,int numExpr) throws FileNotFoundException, IOException {
        this.filename = filename;
       this.windowSize=windowSize;
       this.conf=conf;        
        try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
            String line = br.readLine();
            String[] strarray;
            strarray = line.split(sep);
            col_names = new String[strarray.length];
            this.numCtrl=numCtrl;
            this.numExpr=numExpr;      
       
            System.arraycopy(strarray, 0, col_names, 0, strarray.length);


            while ((line = br.readLine()) != null) {
                strarray = line.split(sep);
                row_names.add(strarray[0]);
                double dat[] = new double[strarray.length - 1];
                for (int i = 1; i < strarray.length; i++) {
                    dat[i - 1] = Double.parseDouble(strarray[i]);
                }
                matrix.add(dat);
            }
        }
    }

    /**
     * Median-of-ratios size factors: for each sample, the exponential of the median, over genes,
     * of the log ratio between the value and the gene's geometric mean across samples. Example
     * with one gene reading 10 and 40: the log geometric mean is ln 20, the ratios are 0.5 and 2,
     * so the factors are 0.5 and 2.
     */
    void estimateSizeFactors() {
        sizeFactors = new double[numCtrl + numExpr];
        double[] loggeomeans = new double[row_names.size()];
        for (int gene_no = 0; gene_no < row_names.size(); gene_no++) {
            loggeomeans[gene_no] = 0;
            for (int sample_no = 0; sample_no < numCtrl + numExpr; sample_no++) {
                // A zero value makes its log -Infinity, which makes the gene's mean infinite, so
                // that gene is skipped below.
                loggeomeans[gene_no] += Math.log(matrix.get(gene_no)[sample_no]);
            }
            loggeomeans[gene_no] /= (numCtrl + numExpr);
        }
        double[][] log_ratio = new double[numCtrl + numExpr][row_names.size()];

        // Passing genes are packed to the front of each log_ratio row, and gene_no_not_zero counts
        // them, so only that prefix is copied into the median.
        int gene_no_not_zero = 0;
        for (int gene_no = 0; gene_no < row_names.size(); gene_no++) {

            if (!Double.isInfinite(loggeomeans[gene_no])) {

                for (int sample_no = 0; sample_no < numCtrl + numExpr; sample_no++) {
                    log_ratio[sample_no][gene_no_not_zero] = Math.log(matrix.get(gene_no)[sample_no]) - loggeomeans[gene_no];
                }
                gene_no_not_zero++;
            }
        }

        for (int sample_no = 0; sample_no < numCtrl + numExpr; sample_no++) {
            double[] log_ratio_remove_zero = new double[gene_no_not_zero];
            System.arraycopy(log_ratio[sample_no], 0, log_ratio_remove_zero, 0, log_ratio_remove_zero.length);
            sizeFactors[sample_no] = Math.exp(new Median().evaluate(log_ratio_remove_zero));
        }
     
    }

    /**
     * Builds the same tab-separated table that write_output_file writes, one line per gene in
     * ascending p-value order. Returns null until cal_pval has filled pVal, and it needs every
     * per-gene array that estimate_background_variance fills.
     */
    public StringBuilder get_result() {
        if (pVal == null) {
            System.err.println("call ttest() before get_result");
            return null;
        } else {
            StringBuilder result = new StringBuilder();
            result.append("gene\tFC\tpVal\tpAdj\tmeanCtrl\tmeanExpr\tstdCtrl\tstdExpr\tbayesSDC\tbayesSDE\trasdCtrl\trasdExpr\n");
            Integer[] idx = get_pval_idx();
            for (Integer i : idx) {
                result.append(row_names.get(i)).append("\t").append(fold[i]).append("\t").append(pVal[i]).append("\t").
                        append(pAdj[i]).append("\t").append(meanCtrl[i]).append("\t").append(meanExpr[i]).append("\t").
                        append(stdCtrl[i]).append("\t").append(stdExpr[i]).append("\t").append(bayesSDC[i]).append("\t").
                        append(bayesSDE[i]).append("\t").append(rasdCtrl[i]).append("\t").append(rasdExpr[i]).append("\n");
            }
            return result;
        }
    }

    /**
     * Divides every raw value by its sample's size factor. Running this also sets sizeFactors,
     * which estimate_background_variance checks.
     */
    public void normalization() {
        estimateSizeFactors();
        normalized_matrix = new double[row_names.size()][numCtrl + numExpr];
        for (int row_no = 0; row_no < row_names.size(); row_no++) {
            for (int sample_no = 0; sample_no < numCtrl + numExpr; sample_no++) {
                normalized_matrix[row_no][sample_no] = matrix.get(row_no)[sample_no] / sizeFactors[sample_no];
            }
        }
    }

    /**
     * Writes the normalized matrix as tab-separated text under the header ctrl0.. and Expr0..;
     * gene names are not written, so rows match row_names only by position. normalization must run
     * first.
     */
    public void output_normalized_data(String filename) {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename))) {
            for (int i = 0; i < numCtrl; i++) {
                bw.write("ctrl"+i+"\t");
            }
            for (int i = 0; i < numExpr - 1; i++) {
                bw.write("Expr"+i+"\t");
            }
            bw.write("Expr"+Integer.toString(numExpr - 1)+"\n");
            for (int row_no = 0; row_no < row_names.size(); row_no++) {
                bw.write(Double.toString(normalized_matrix[row_no][0]));
                for (int sample_no = 1; sample_no < numCtrl + numExpr; sample_no++) {
                    bw.write("\t" + normalized_matrix[row_no][sample_no]);
                }
                bw.write("\n");
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public void ttest() {
        // estimate_background_variance creates meanCtrl even when it returns early, stdCtrl only
        // when it runs.
        if (stdCtrl == null) {
            System.err.println("call estimate_background_variance() before ttest");
            return;
        }
        cal_pval();

    }

    /**
     * Runs the whole analysis and writes result.cyber-tplus.txt when isNew is true, otherwise
     * result.cyber-t.txt, relative to the working directory.
     */
    public void output(boolean isNew) {
        // builds normalized_matrix, which estimate_background_variance reads
        normalization();
        estimate_background_variance( isNew);
        // Calls cal_pval directly, without the stdCtrl check that ttest makes.
        cal_pval();
        write_output_file("result", isNew);

    }

    /**
     * Appends a suffix chosen by isNew and writes one row per gene in ascending p-value order; an
     * IOException is rethrown unchecked.
     */
    public void write_output_file(String output_filename, boolean isNew) {
        if (isNew) {
            output_filename = output_filename + ".cyber-tplus.txt";
        } else {
            output_filename = output_filename + ".cyber-t.txt";
        }
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(output_filename))) {
            bw.write("gene\tFC\tpVal\tpAdj\tmeanCtrl\tmeanExpr\tstdCtrl\tstdExpr\tbayesSDC\tbayesSDE\trasdCtrl\trasdExpr\n");

            Integer[] idx = get_pval_idx();
            for (Integer i : idx) {
                
                bw.write(row_names.get(i) + "\t" + this.fold[i] + "\t" + pVal[i] + "\t" + pAdj[i] + "\t" + meanCtrl[i] + "\t" + meanExpr[i] + "\t"
                        + stdCtrl[i] + "\t" + stdExpr[i] + "\t" + bayesSDC[i] + "\t" + bayesSDE[i] + "\t" + rasdCtrl[i] + "\t" + rasdExpr[i] + "\n");
                
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    // Benjamini-Hochberg adjustment, returned in the original order
    double[] pval_adjust_BH(double[] pval) {
        double ret[] = new double[pval.length];
        double tmp[] = new double[pval.length];
        ArrayIndexComparator comparator = new ArrayIndexComparator(pval);
        // indexes is ordered by ArrayIndexComparator over pval, and the step-up loop below treats
        // sorted position i as rank i+1.
        Integer[] indexes = comparator.createIndexArray();
        Arrays.sort(indexes, comparator);
        for (int i = 0; i < pval.length; i++) {
            int idx = indexes[i];
            tmp[i] = pval[idx];
        }

        // The last-ranked value keeps its raw p-value; the input needs at least one p-value, since
        // an empty array makes this read index -1.
        ret[pval.length - 1] = tmp[pval.length - 1];

        // Walks from the largest rank down, keeping the running minimum of n/rank*p, so adjusted
        // values never decrease with rank. Example with p sorted as 0.01, 0.02, 0.04: ret[2]=0.04,
        // ret[1]=min(0.04, 1.5*0.02)=0.03, ret[0]=min(0.03, 3*0.01)=0.03.
        for (int i = tmp.length - 2; i >= 0; i--) {
            ret[i] = Math.min(ret[i + 1], tmp.length / (i + 1.0) * tmp[i]);
        }

        // tmp is reused as the output, and each ranked value is put back at its gene's original
        // position.
        for (int i = 0; i < ret.length; i++) {
            tmp[indexes[i]] = ret[i];
        }
        return tmp;

    }

    /**
     * Fills the per-group means, the per-gene deviations, the windowed background deviations and
     * their blend. isNew chooses runavg_new/runavgPool_new, whose windows are the nearest genes by
     * value, over runavg/runavgPool, whose windows are fixed in rank.
     */
    public void estimate_background_variance(boolean isNew) {
        meanCtrl = new double[row_names.size()];
        meanExpr = new double[row_names.size()];
        bayesSDC = new double[row_names.size()];
        bayesSDE = new double[row_names.size()];
        // sizeFactors is set only by normalization, which also builds the normalized_matrix read
        // below.
        if (sizeFactors == null) {
            System.err.println("do normalization before estimate_background_variance");
            return;
        }
        stdCtrl = new double[row_names.size()];
        stdExpr = new double[row_names.size()];
        rasdCtrl = new double[row_names.size()];
        rasdExpr = new double[row_names.size()];

        // With two or more controls, each gene's sample standard deviation (n-1 denominator) and
        // mean come from the normalized control columns. The background is then the window average
        // of those deviations over genes ordered by mean.
        if (numCtrl > 1) {
            for (int row_no = 0; row_no < row_names.size(); row_no++) {
                if (row_names.get(row_no).contains("A_14_P108963"))
                {
                    int debug=0;
                }
                double ctrl_val[] = new double[numCtrl];
                for (int sample_no = 0; sample_no < numCtrl; sample_no++) {
                    ctrl_val[sample_no] = normalized_matrix[row_no][sample_no];
                }
                stdCtrl[row_no] = new StandardDeviation().evaluate(ctrl_val);
                meanCtrl[row_no] = new Mean().evaluate(ctrl_val);
            }
            if (isNew)
                runavg_new(stdCtrl, meanCtrl, rasdCtrl);
            else
                runavg(stdCtrl,meanCtrl,rasdCtrl);
        } else {
            // With one control no per-gene deviation exists, so stdCtrl stays 0 and the background
            // is the spread of the single values among genes of similar level.
            for (int i = 0; i < row_names.size(); i++) {
                // Equals normalized_matrix[i][0]: the raw value over the first sample's size
                // factor.
                meanCtrl[i] = matrix.get(i)[0]/sizeFactors[0];
            }
            if (isNew)
                runavgPool_new(meanCtrl, rasdCtrl);
            else
                runavgPool(meanCtrl, rasdCtrl);
        }

        // The experimental group repeats the control logic on the columns from numCtrl onward.
        if (numExpr > 1) {
            for (int row_no = 0; row_no < row_names.size(); row_no++) {
                double expr_val[] = new double[numExpr];
                for (int sample_no = numCtrl; sample_no < numCtrl + numExpr; sample_no++) {
                    expr_val[sample_no - numCtrl] = normalized_matrix[row_no][sample_no];
                }
                stdExpr[row_no] = new StandardDeviation().evaluate(expr_val);
                meanExpr[row_no] = new Mean().evaluate(expr_val);
            }
            if (isNew)
                runavg_new(stdExpr, meanExpr, rasdExpr);
            else
            runavg(stdExpr, meanExpr, rasdExpr);
        } else {
            for (int i = 0; i < row_names.size(); i++) {
                meanExpr[i] = matrix.get(i)[numCtrl]/sizeFactors[numCtrl];
            }
            if (isNew)
                runavgPool_new(meanExpr, rasdExpr);
            else
                runavgPool(meanExpr, rasdExpr);
 
        }
        // Weighted mean of the background and own variances, with weights conf and n-1, over
        // conf+n-2. Example with conf=10, numCtrl=3, rasd=2, std=1: (40+2)/11 = 3.82, whose square
        // root is 1.95. With one replicate std is 0, which gives rasd*sqrt(10/9).
        for (int row_no = 0; row_no < row_names.size(); row_no++) {
            bayesSDC[row_no] = Math.sqrt(((conf * rasdCtrl[row_no] * rasdCtrl[row_no] + (numCtrl - 1) * stdCtrl[row_no] * stdCtrl[row_no]) / (conf + numCtrl - 2)));
            bayesSDE[row_no] = Math.sqrt(((conf * rasdExpr[row_no] * rasdExpr[row_no] + (numExpr - 1) * stdExpr[row_no] * stdExpr[row_no]) / (conf + numExpr - 2)));
        }
    }

    /**
     * For each gene, computes a pooled two-sample t statistic from the blended deviations, its
     * p-value and its fold change, then adjusts the p-values. Group sizes below 2 are raised to 2
     * so that group keeps a nonzero weight, n-1, in the pooled variance.
     */
    void cal_pval() {
        pVal = new double[row_names.size()];
        fold = new double[row_names.size()];
        int newNumCtrl = numCtrl;
        if (numCtrl < 2) {
            newNumCtrl = 2;
        }
        int newNumExpr = numExpr;
        if (numExpr < 2) {
            newNumExpr = 2;
        }

        for (int i = 0; i < row_names.size(); i++) {
            if (i==16) 
            {
                int debug=0;
            }
            double ttest[] = tstat(newNumCtrl, newNumExpr, meanCtrl[i], meanExpr[i], bayesSDC[i], bayesSDE[i]);
            // Degrees of freedom become nC+nE-2+2*conf-2, and toSub removes the 1 that each raised
            // group added. Example with conf=10: group sizes 3 and 3 give 4+18=22, and 1 and 3
            // give 3+18-1=20.
            ttest[1] += (2 * conf - 2);
            int toSub = (numCtrl == 1 ? 1 : 0) + (numExpr == 1 ? 1 : 0);
            ttest[1] -= toSub;
            // t squared follows F(1, df), so one minus its CDF equals the two-sided t-test
            // p-value.
            pVal[i] = 1 - new FDistribution(1, ttest[1]).cumulativeProbability(ttest[0]*ttest[0]);

            // Example: a control mean of 8 and an experimental mean of 2 give a ratio of 0.25 and
            // a fold of -4, and swapping them gives 4. A zero mean on one side gives an infinite
            // fold, and zero on both sides gives NaN.
            if ((this.meanExpr[i] / this.meanCtrl[i]) < 1) {
                fold[i] = -(this.meanCtrl[i] / this.meanExpr[i]);
            } else {
                fold[i] = this.meanExpr[i] / this.meanCtrl[i];
            }
        }
        pAdj = pval_adjust_BH(pVal);
    }

    /**
     * Gene indices in ascending pVal order; Double.compare puts NaN after every number.
     */
    Integer[] get_pval_idx() {
        Integer[] idx = new Integer[pVal.length];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
        }
        Arrays.sort(idx, new Comparator<Integer>() {
            @Override
            public int compare(final Integer o1, final Integer o2) {
                return Double.compare(pVal[o1], pVal[o2]);
            }
        });
        return idx;
    }

    // returns {t statistic, degrees of freedom, variance ratio}
    double[] tstat(int numC, int numE, double meanC, double meanE, double bayesSDCtrl, double bayesSDExpr) {
        // Positive when the experimental mean is higher. The factor (nC+nE)/(nC*nE) equals
        // 1/nC+1/nE, which scales the pooled variance to the variance of the difference in means.
        double tt = -(meanC - meanE) / Math.sqrt(((numC - 1.0) * bayesSDCtrl * bayesSDCtrl + (numE - 1.0) * bayesSDExpr * bayesSDExpr) / ((numC + numE - 2.0))* ((numC + numE) / (numC * numE * 1.0)));
        double df=numC+numE-2;
          // Larger variance over smaller, so the value is at least 1; cal_pval reads only entries
          // 0 and 1.
          double rvar = Math.max((bayesSDCtrl*bayesSDCtrl /(bayesSDExpr * bayesSDExpr)), (bayesSDExpr * bayesSDExpr) / (bayesSDCtrl*bayesSDCtrl));
        return new double[]{tt, df, rvar};
    }

    // average std over the genes nearest in mean, growing the window toward the closer neighbour
    void runavg_new(double[] std, double[] mean, double[] average_std_window) {
        // Genes are ranked by mean, and idx[i] is the gene at rank i.
        Integer[] idx = new Integer[mean.length];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
        }

        Arrays.sort(idx, new Comparator<Integer>() {
            @Override
            public int compare(final Integer o1, final Integer o2) {
                return Double.compare(mean[o1], mean[o2]);
            }
        });

        for (int i = 0; i < this.row_names.size(); i++) {
            int lower_bound = i;
            int upper_bound = i;

            // Same count as the clipped centred window in runavg, with half=(windowSize-1)/2.
            // Example with windowSize 5 and 10 genes: rank 0 gets 3 and rank 5 gets 5. Here the
            // members need not be symmetric about i.
            int real_window_size = Math.min((windowSize - 1) / 2, i)+1 + Math.min((windowSize - 1) / 2, row_names.size()-1 - i);

            double accumulated_std =std[idx[i]];
            // Each step extends toward whichever neighbouring rank has a mean closer to gene i's.
            // A tie extends upward, and at either end the window can only grow the other way,
            // until real_window_size ranks are included.
            while (upper_bound - lower_bound < real_window_size - 1) {
                if (lower_bound > 0) {
                    if (upper_bound < row_names.size() - 1) {
                        if ((mean[idx[i]] - mean[idx[lower_bound - 1]]) < (mean[idx[upper_bound + 1]] - mean[idx[i]])) {
                            lower_bound--;
                            accumulated_std += std[idx[lower_bound]];
                        } else {
                            upper_bound++;
                            accumulated_std += std[idx[upper_bound]];
                        }
                    } else {
                        lower_bound--;
                        accumulated_std += std[idx[lower_bound]];
                    }
                } else {
                    upper_bound++;
                    accumulated_std += std[idx[upper_bound]];
                }
                double c=mean[idx[i]];
                double a= mean[idx[lower_bound]];
                double b=mean[idx[upper_bound]]; 
                int debug=0;
            }
            if (i>windowSize/2 && i<row_names.size()-windowSize/2 &&(upper_bound-i)!=(i-lower_bound)){
                int debug=0;
            }
            // The result is stored at the gene's own index, not at its rank.
            average_std_window[idx[i]] = accumulated_std / real_window_size;
            
        }

    }

    // sliding-window average of std over genes sorted by mean
 void runavg(double[] std, double[] mean, double[] average_std_window) {
        // Genes are ranked by mean, and a running sum covers ranks i-offset..i+offset, clipped at
        // both ends.
        Integer[] idx = new Integer[mean.length];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
        }
        Arrays.sort(idx, new Comparator<Integer>() {
            @Override
            public int compare(final Integer o1, final Integer o2) {
                return Double.compare(mean[o1], mean[o2]);
            }
        });
        int offset = (windowSize - 1) / 2;
        double accumulated_std = 0;
        // Preloads ranks 0..offset-1, so at least offset genes are needed for idx to stay in
        // range.
        for (int pre_no = 0; pre_no < offset; pre_no++) {
            accumulated_std += std[idx[pre_no]];
        }

         int numEle = offset;
      for (int i = 0; i < row_names.size(); i++) {
            // Adds rank i+offset while it exists, and from i=offset+1 on drops rank i-1-offset, so
            // numEle tracks the window size. Example with windowSize 5 (offset 2): rank 0 averages
            // ranks 0..2 over 3, and rank 3 averages ranks 1..5 over 5.
            if (i < (row_names.size()-offset)) {
                accumulated_std += std[idx[offset + i]];
                numEle++;
            }

            if (i > (offset)) {
                accumulated_std -= std[idx[i - 1 - offset]];
                numEle--;
            }
            average_std_window[idx[i]] = accumulated_std / numEle;

        }
    }


 void runavgPool_new(double[] expression, double[] average_std_window) {
        // Picks the window as runavg_new does, but by nearness of the expression values
        // themselves, and stores the sample standard deviation of those values, a spread estimate
        // for a group with one replicate.
        Integer[] idx = new Integer[expression.length];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
        }

        Arrays.sort(idx, new Comparator<Integer>() {
            @Override
            public int compare(final Integer o1, final Integer o2) {
                return Double.compare(expression[o1], expression[o2]);
            }
        });

        int offset = (windowSize - 1) / 2;
        ArrayList<Double> sorted_expression = new ArrayList<Double>();
        for (int pre_no = 0; pre_no < offset; pre_no++) {
            sorted_expression.add(expression[idx[pre_no]]);
        }

        int numEle = offset;
        for (int i = 0; i < this.row_names.size(); i++) {

            int lower_bound = i;
            int upper_bound = i;

            // Sizes match runavgPool; a one-element window gives a deviation of 0.
            int real_window_size = Math.min((windowSize - 1) / 2, i)+1 + Math.min((windowSize - 1) / 2, row_names.size()-1 - i);

            ArrayList<Double> accumulated_expression = new ArrayList<Double>();
           accumulated_expression.add(expression[idx[i]]);
            while (upper_bound - lower_bound < real_window_size - 1) 
            {
                if (lower_bound > 0) {
                    if (upper_bound < row_names.size() - 1) {
                        if ((expression[idx[i]] - expression[idx[lower_bound - 1]]) < (expression[idx[upper_bound + 1]] - expression[idx[i]])) {
                            lower_bound--;
                            accumulated_expression.add(expression[idx[lower_bound]]);
                        } else {
                            upper_bound++;
                            accumulated_expression.add(expression[idx[upper_bound]]);
                        }
                    } 
                    else {
                        lower_bound--;
                        accumulated_expression.add(expression[idx[lower_bound]]);
                        }
                } 
                else {
                    upper_bound++;
                    accumulated_expression.add(expression[idx[upper_bound]]);
                }
                {
                    double c=expression[idx[i]];
                    double a= expression[idx[lower_bound]];
                    double b=expression[idx[upper_bound]]; 
                    int debug=0;
                }
            }
            
            if (i>windowSize/2 && i<row_names.size()-windowSize/2 &&(upper_bound-i)!=(i-lower_bound)){
                int debug=0;
            }
            double []tmp = new double[accumulated_expression.size()];
            for (int j=0;j<tmp.length;j++)
                tmp[j]=accumulated_expression.get(j);
            average_std_window[idx[i]] = new StandardDeviation().evaluate(tmp);
            }
    }

    // std of the expression values in a sliding window over genes sorted by expression
    void runavgPool(double[] expression, double[] average_std_window) {
        // Sorts genes by expression and slides the same clipped centred window as runavg, keeping
        // the actual values in a list so their standard deviation can be taken.
        Integer[] idx = new Integer[expression.length];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
        }

        Arrays.sort(idx, new Comparator<Integer>() {
            @Override
            public int compare(final Integer o1, final Integer o2) {
                return Double.compare(expression[o1], expression[o2]);
            }
        });


        int offset = (windowSize - 1) / 2;
        ArrayList<Double> sorted_expression = new ArrayList<Double>();
        for (int pre_no = 0; pre_no < offset; pre_no++) {
            sorted_expression.add(expression[idx[pre_no]]);
        }

        int numEle = offset;
        for (int i = 0; i < this.row_names.size(); i++) {
            if (i==22 || idx[i]==23)
            {
                int debug=0;
            }
            if (i < (row_names.size()-offset)) {
                sorted_expression.add(expression[idx[offset + i]]);
                numEle++;
            }

            if (i > (offset)) {
                // The list holds ranks in ascending order, so removing index 0 drops rank
                // i-1-offset.
                sorted_expression.remove(0);
                numEle--;
            }
           double []tmp = new double[sorted_expression.size()];
            for (int j=0;j<tmp.length;j++)
                tmp[j]=sorted_expression.get(j);
           // The deviation is recomputed over the whole window at each rank, so each gene costs
           // time in proportion to windowSize.
           average_std_window[idx[i]] = new StandardDeviation().evaluate(tmp);
            System.out.println(average_std_window[idx[i]]);
            int debug=99;
            }
    }


}
