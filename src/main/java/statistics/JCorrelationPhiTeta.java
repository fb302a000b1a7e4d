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

public class JCorrelationPhiTeta extends JPDBCorrelation {
    private final static String sCorrelationName = "Phi, Teta";
    private boolean bTetaPlus = true;

    // тета+ - угол при Ca(i+1)
    // тета- - угол при Ca(i)

    public JCorrelationPhiTeta(jTaskOptions iOption) throws Exception {
        super(sCorrelationName, iOption);
        // The stored option wins over the default, and it is written back so the option store
        // always holds the value in use.
        bTetaPlus = iOptions.getOption("TetaPlus", bTetaPlus);
        iOptions.setOption("TetaPlus", bTetaPlus);
    } // JCorrelationPhiTeta

    @Override
    protected void initVariableData(jTaskOptions iOption) {
        iBodies = getVariables();
        if (iBodies != null) return;

        JPDBStatistics.jVariableData[] iBody = new JPDBStatistics.jVariableData[2];
        iBody[0] = new JPDBStatistics.jVariableData("Phi", DEFAULT_ANGLE_MIN, DEFAULT_ANGLE_MAX, DEFAULT_ANGLE_SIZE);
        // Teta comes from acos, so only the 0..180 half of this -180..180 axis can ever be filled.
        iBody[1] = new JPDBStatistics.jVariableData("Teta", DEFAULT_ANGLE_MIN, DEFAULT_ANGLE_MAX, DEFAULT_ANGLE_SIZE);
        setVariables(iBody);
    } // initVariableData

    /**
     * getName
     * получить имя статистики по корреляции
     */
    @Override
    public String getName() {
        // For example "Phi, Teta(+)" or "Phi, Teta(-)", so the two modes report under different
        // names.
        return super.getName() + "(" + (bTetaPlus ? "+" : "-") + ")";
    } // getName


    // команда измерения статистики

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

            // Residue i needs i-1 and i+2. The first residue and the last two are skipped; with
            // fewer than four residues the loop does not run.
            for (int i = iStructure.iAAStart + 1; i <= iStructure.iAAStop - 2; i++) {
                // перейти к аминокислоте номер i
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
                    // fRR1, fRR2 and fRR3 are the three successive CA-CA bond vectors of the
                    // four-CA chain.
                    fRR1[k] = iItem2.getValue(k) - iItem1.getValue(k);
                    fRR2[k] = iItem3.getValue(k) - iItem2.getValue(k);
                    fRR3[k] = iItem4.getValue(k) - iItem3.getValue(k);
                    fDistance1 += Math.pow(fRR1[k], 2);
                    fDistance2 += Math.pow(fRR2[k], 2);
                    fDistance3 += Math.pow(fRR3[k], 2);
                }

                // The squares were summed in float. The square root turns the sums into lengths,
                // which are later used as divisors for teta.
                fDistance1 = (float) Math.sqrt(fDistance1);
                fDistance2 = (float) Math.sqrt(fDistance2);
                fDistance3 = (float) Math.sqrt(fDistance3);

                // расстояние измерять до 10 ангстрем
                if (fDistance1 > 10.0f || fDistance2 > 10.0f || fDistance3 > 10.0f) continue;

                // эти нужно ли нормировать векторы или нет?
                float[] n1 = new float[3];
                // n1 is the normal to the plane CA1-CA2-CA3, and n2 below is the normal to
                // CA2-CA3-CA4. Their angle gives the pseudo-dihedral phi.
                n1[0] = fRR1[1] * fRR2[2] - fRR1[2] * fRR2[1];
                n1[1] = fRR1[2] * fRR2[0] - fRR1[0] * fRR2[2];
                n1[2] = fRR1[0] * fRR2[1] - fRR1[1] * fRR2[0];
                float[] n2 = new float[3];
                n2[0] = fRR2[1] * fRR3[2] - fRR2[2] * fRR3[1];
                n2[1] = fRR2[2] * fRR3[0] - fRR2[0] * fRR3[2];
                n2[2] = fRR2[0] * fRR3[1] - fRR2[1] * fRR3[0];

                // фи-угол получен, как скалярное произведение векторов, и поделить на
                //    их модули. получить знак с помощью векторного произведения
                //    скалярное произведение на друг. вектор? мы еще не проверили его
                float fCosAlpha =
                        (n1[0] * n2[0] + n1[1] * n2[1] + n1[2] * n2[2]) /
                                (float) Math.sqrt((n1[0] * n1[0] + n1[1] * n1[1] + n1[2] * n1[2]) *
                                        (n2[0] * n2[0] + n2[1] * n2[1] + n2[2] * n2[2]));

                // знак вычисляется с помощью найденного вектора и вектора
                //    R2=vector(Ca(i),Ca(i+1))
                float[] scal = new float[3];
                scal[0] = n1[1] * n2[2] - n1[2] * n2[1];
                scal[1] = n1[2] * n2[0] - n1[0] * n2[2];
                scal[2] = n1[0] * n2[1] - n1[1] * n2[0];
                // The sign of (n1 x n2)·fRR2 gives the direction of rotation about the middle
                // bond.
                float ss = scal[0] * fRR2[0] + scal[1] * fRR2[1] + scal[2] * fRR2[2];

                // ss/|ss| is +1 or -1, and acos(-1) is pi, so radians become signed degrees. For
                // example, ss=-3 with acos=pi/2 gives -90.
                float fPhiAngle = (float) (ss / Math.abs(ss) * Math.acos(fCosAlpha) * 180 / Math.acos(-1.0));
                float fTeta;

                // Teta+ is the angle at CA(i+1), between CA(i+2) and CA(i). Teta- is the angle at
                // CA(i), between CA(i+1) and CA(i-1).
                if (bTetaPlus) {
                    fTeta =
                            (iItem3.getValue(0) - iItem4.getValue(0)) *
                                    (iItem3.getValue(0) - iItem2.getValue(0)) +
                                    (iItem3.getValue(1) - iItem4.getValue(1)) *
                                            (iItem3.getValue(1) - iItem2.getValue(1)) +
                                    (iItem3.getValue(2) - iItem4.getValue(2)) *
                                            (iItem3.getValue(2) - iItem2.getValue(2));
                    // The dot product is divided by the two bond lengths, which gives the cosine
                    // of the bond angle.
                    fTeta /= fDistance2 * fDistance3;
                } else {
                    fTeta =
                            (iItem2.getValue(0) - iItem3.getValue(0)) *
                                    (iItem2.getValue(0) - iItem1.getValue(0)) +
                                    (iItem2.getValue(1) - iItem3.getValue(1)) *
                                            (iItem2.getValue(1) - iItem1.getValue(1)) +
                                    (iItem2.getValue(2) - iItem3.getValue(2)) *
                                            (iItem2.getValue(2) - iItem1.getValue(2));
                    fTeta /= fDistance1 * fDistance2;
                }

                // The result is in 0..180 degrees.
                float fTetaAngle = (float) (180.0 * Math.acos(fTeta) / Math.acos(-1.0));

                // получить индексы ячеек и учесть в матрице
                int index0 = getIndex(0, fPhiAngle);
                int index1 = getIndex(1, fTetaAngle);
                // Count goes into the (phi, teta) cell.
                iMatrix.incrementValue(index0, index1);
            }
        } catch (Exception ex) {
            // A throw from jumpToAA or a later step ends the whole scan with false.
            bResult = false;
        }
        return bResult;
    } // run

} // JCorrelationPhiTeta
