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

public class JCorrelationR14PhiTeta extends JPDBCorrelation {
    private final static String sCorrelationName = "Phi, Teta, R1-4";
    private boolean bTetaPlus = true;

    public JCorrelationR14PhiTeta(jTaskOptions iOption) throws Exception {
        super(sCorrelationName, iOption);
        // The stored TetaPlus option overrides the default, and it is written back so the options
        // reflect the mode actually used.
        bTetaPlus = iOptions.getOption("TetaPlus", bTetaPlus);
        iOptions.setOption("TetaPlus", bTetaPlus);
    } // JCorrelationR14PhiTeta

    @Override
    protected void initVariableData(jTaskOptions iOption) {
        iBodies = getVariables();
        if (iBodies != null) return;

        JPDBStatistics.jVariableData[] iBody = new JPDBStatistics.jVariableData[3];
        iBody[0] = new JPDBStatistics.jVariableData("Phi", DEFAULT_ANGLE_MIN, DEFAULT_ANGLE_MAX, DEFAULT_ANGLE_SIZE);
        iBody[1] = new JPDBStatistics.jVariableData("Teta", DEFAULT_ANGLE_MIN, DEFAULT_ANGLE_MAX, DEFAULT_ANGLE_SIZE);
        // R1-4 is the third axis (index 2); exportCube writes it first on output.
        iBody[2] = new JPDBStatistics.jVariableData("R1-4", DEFAULT_DISTANCE_MIN, DEFAULT_DISTANCE_MAX, DEFAULT_DISTANCE_SIZE);
        setVariables(iBody);
    } // initVariableData

    /**
     * getName
     * получить имя статистики по корреляции
     */
    @Override
    public String getName() {
        return super.getName() + "(" + (bTetaPlus ? "+" : "-") + ")";
    } // getName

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

            // Windows of CA(i-1)..CA(i+2). The first residue and the last two are never the
            // centre.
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
                    // fRR1, fRR2 and fRR3 are successive CA-CA vectors. Their lengths serve for
                    // the break check and as the teta divisors.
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

                // эти нужно ли нормировать векторы или нет?
                float[] n1 = new float[3];
                // n1 is the normal of CA1-CA2-CA3, and n2 the normal of CA2-CA3-CA4. The angle
                // between them is the pseudo-dihedral phi.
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
                // The sign of (n1 x n2)·fRR2 is the rotation sense about the CA2-CA3 bond.
                float ss = scal[0] * fRR2[0] + scal[1] * fRR2[1] + scal[2] * fRR2[2];
                // ±1 times acos in radians, times 180/pi, gives phi in -180..180 degrees.
                float fPhiAngle = (float) (ss / Math.abs(ss) * Math.acos(fCosAlpha) * 180 / Math.acos(-1.0));
                float fTeta;

                // Plus means the angle at CA(i+1), using bonds 2 and 3. Minus means the angle at
                // CA(i), using bonds 1 and 2.
                if (bTetaPlus) {
                    fTeta =
                            (iItem3.getValue(0) - iItem4.getValue(0)) *
                                    (iItem3.getValue(0) - iItem2.getValue(0)) +
                                    (iItem3.getValue(1) - iItem4.getValue(1)) *
                                            (iItem3.getValue(1) - iItem2.getValue(1)) +
                                    (iItem3.getValue(2) - iItem4.getValue(2)) *
                                            (iItem3.getValue(2) - iItem2.getValue(2));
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

                // The result is 0..180 degrees.
                float fTetaAngle = (float) (180.0 * Math.acos(fTeta) / Math.acos(-1.0));

                // R14-получить расстояние
                float fR14Distance = 0;
                for (int k = 0; k < 3; k++) {
                    // R1-4 is the end-to-end distance CA(i-1) to CA(i+2).
                    fR14Distance += Math.pow(iItem1.getValue(k) - iItem4.getValue(k), 2);
                }
                fR14Distance = (float) Math.sqrt(fR14Distance);

                // получить индексы ячеек и учесть в матрице
                int index0 = getIndex(0, fPhiAngle);
                int index1 = getIndex(1, fTetaAngle);
                int index2 = getIndex(2, fR14Distance);
                // The count goes into the 3D cell in the declared axis order (phi, teta, R1-4).
                iMatrix.incrementValue(index0, index1, index2);
            }
        }
        catch (Exception ex) {
            bResult = false;
        }
        return bResult;
    } // run

    /**
     * exportCube
     * записать объект в файл
     */
    @Override
    protected boolean exportCube(String sPath) throws Exception {
        // правильная последовательность = r1r4,phi,teta
        return this.exportCube(sPath, new int[]{1, 2, 0});
    } // exportCube

} // JCorrelationR14PhiTeta
