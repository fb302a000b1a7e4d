package statistics;

import engine.jTaskOptions;

import parser.jPDBAtom;
import parser.jStructure;

/**
 * П Р О И З В О Д Н Ы Е   В Ы Ч И С Л Я Ю Щ И Е   К Л А С С Ы
 * <p>
 * Т И П Ы   К О Р Р Е Л Я Ц И Й
 * Статистические данные, содержат внутри себя коррелируемые величины,
 * уникальное имя корреляции и ссылку на параметры задачи.
 */

public class JCorrelationR13Teta extends JPDBCorrelation {
    private final static String sCorrelationName = "R1-3, Teta";

    public JCorrelationR13Teta(jTaskOptions iOptions) throws Exception {
        super(sCorrelationName, iOptions);
    } // JCorrelationR13Teta

    @Override
    protected void initVariableData(jTaskOptions iOption) {
        iBodies = getVariables();
        if (iBodies != null) return;

        JPDBStatistics.jVariableData[] iBody = new JPDBStatistics.jVariableData[2];
        // R1-3 runs from 2 to 20 in 200 bins, 0.09 each. Teta runs from -180 to 180 in 200 bins.
        iBody[0] = new JPDBStatistics.jVariableData("R1-3", DEFAULT_DISTANCE_MIN, DEFAULT_DISTANCE_MAX, DEFAULT_DISTANCE_SIZE);
        iBody[1] = new JPDBStatistics.jVariableData("Teta", DEFAULT_ANGLE_MIN, DEFAULT_ANGLE_MAX, DEFAULT_ANGLE_SIZE);
        setVariables(iBody);
    } // initVariableData

    /**
     * run
     * вычислить статистику
     */
    @Override
    public boolean run(jPDBAtom iPDBAtom, jStructure iStructure, int iModel) {
        // нужна хоть какая-то структура для анализа (не null)
        if (iStructure == null) return false;

        // готовимся к обработке запросов
        boolean bResult = true;
        try {
            // поиск всех трех углов CA-CA-CA-CA
            // если отсутствуют аминокислоты, то это проблема. Фи= I-1, тета=I, R13=I

            // дать синхронное итераторное перемещение
            jPDBAtom.AtomIterator iAtom1 =
                    (jPDBAtom.AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);
            jPDBAtom.AtomIterator iAtom2 =
                    (jPDBAtom.AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);
            jPDBAtom.AtomIterator iAtom3 =
                    (jPDBAtom.AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);
            jPDBAtom.AtomIterator iAtom4 =
                    (jPDBAtom.AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);

            // The same four-CA window as the Phi-Teta statistic is used, so the same residues get
            // counted, even though this statistic only uses the first three CAs.
            for (int i = iStructure.iAAStart + 1; i <= iStructure.iAAStop - 2; i++) {

                // перейти к аминокислоте номер i-1
                // самая первая аминокислота и самые последние 2 не подходят
                //    из-за индекса Фи
                if (!iAtom1.jumpToAA(i - 1) ||
                        !iAtom2.jumpToAA(i) ||
                        !iAtom3.jumpToAA(i + 1) ||
                        !iAtom4.jumpToAA(i + 2)) throw new Exception("Invalid amino acid position!");

                // использовать listIterator для оперативной итерации
                jPDBAtom.jAtomItem iItem1 = iAtom1.next(jPDBAtom.jAtomBitmask.jAtom.iAtomCA);
                jPDBAtom.jAtomItem iItem2 = iAtom2.next(jPDBAtom.jAtomBitmask.jAtom.iAtomCA);
                jPDBAtom.jAtomItem iItem3 = iAtom3.next(jPDBAtom.jAtomBitmask.jAtom.iAtomCA);
                jPDBAtom.jAtomItem iItem4 = iAtom4.next(jPDBAtom.jAtomBitmask.jAtom.iAtomCA);

                // атом не получен - продолжить поиск
                if (iItem1 == null ||
                        iItem2 == null ||
                        iItem3 == null ||
                        iItem4 == null)
                    continue;

                // цепочки без обрыва
                float fDistance1 = 0;
                float fDistance2 = 0;
                float fDistance3 = 0;
                float[] fRR1 = new float[3];
                float[] fRR2 = new float[3];
                float[] fRR3 = new float[3];
                // векторы между соседними Ca и их длины
                for (int k = 0; k < 3; k++) {
                    // The three CA-CA vectors are still built so the 10-step break check also
                    // covers CA(i+2).
                    fRR1[k] = iItem2.getValue(k) - iItem1.getValue(k);
                    fRR2[k] = iItem3.getValue(k) - iItem2.getValue(k);
                    fRR3[k] = iItem4.getValue(k) - iItem3.getValue(k);
                    fDistance1 += Math.pow(fRR1[k], 2);
                    fDistance2 += Math.pow(fRR2[k], 2);
                    fDistance3 += Math.pow(fRR3[k], 2);
                }

                fDistance1 = (float) Math.sqrt(fDistance1);
                fDistance2 = (float) Math.sqrt(fDistance2);
                fDistance3 = (float) Math.sqrt(fDistance3);

                // расстояние измерять до 10 ангстрем
                if (fDistance1 > 10.0f ||
                        fDistance2 > 10.0f ||
                        fDistance3 > 10.0f) continue;

                // тета - угол при Ca(i)
                float fTeta = (iItem2.getValue(0) - iItem3.getValue(0)) *
                        (iItem2.getValue(0) - iItem1.getValue(0)) +
                        (iItem2.getValue(1) - iItem3.getValue(1)) *
                                (iItem2.getValue(1) - iItem1.getValue(1)) +
                        (iItem2.getValue(2) - iItem3.getValue(2)) *
                                (iItem2.getValue(2) - iItem1.getValue(2));
                // Dividing by |CA1-CA2| and |CA2-CA3| gives the cosine of the angle at CA(i).
                fTeta /= fDistance1 * fDistance2;
                // acos(-1) is pi, so the result is in degrees, 0..180.
                float fTetaAngle = (float) (180.0 * Math.acos(fTeta) / Math.acos(-1.0));

                // R13-получить расстояние
                float fR13Distance = 0;
                for (int k = 0; k < 3; k++) {
                    // R1-3 is the straight distance from CA(i-1) to CA(i+1), across the angle at
                    // CA(i).
                    fR13Distance += Math.pow(iItem1.getValue(k) - iItem3.getValue(k), 2);
                }
                fR13Distance = (float) Math.sqrt(fR13Distance);

                // получить индексы ячеек и учесть в матрице
                int index0 = getIndex(0, fR13Distance);
                int index1 = getIndex(1, fTetaAngle);
                // The count goes into the (R1-3, teta) cell.
                iMatrix.incrementValue(index0, index1);
            }
        }
        catch (Exception ex) {
            // Any exception ends the scan, and the method returns false; counts already added are
            // kept.
            bResult = false;
        }
        return bResult;
    } // run

} // JCorrelationR13Teta
