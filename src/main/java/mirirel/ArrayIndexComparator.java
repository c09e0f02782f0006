package mirirel;

import java.util.Comparator;

/**
 * Orders indexes into an array by ascending array value, as pval_adjust_BH sorts p-values.
 */
class ArrayIndexComparator implements Comparator<Integer> {

    double[] array;

    ArrayIndexComparator(double[] array) {
        this.array = array;
    }

    // the indexes 0..n-1, to be sorted with this comparator
    Integer[] createIndexArray() {
        Integer[] indexes = new Integer[array.length];
        for (int i = 0; i < array.length; i++) {
            indexes[i] = i;
        }
        return indexes;
    }

    @Override
    public int compare(final Integer o1, final Integer o2) {
        return Double.compare(array[o1], array[o2]);
    }
}
