package statistics;

import engine.jTaskOptions;

import parser.jPDBAtom;
import parser.jPDBMath;
import parser.jStructure;

/**
 * П Р О И З В О Д Н Ы Е   В Ы Ч И С Л Я Ю Щ И Е   К Л А С С Ы
 * <p>
 * Т И П Ы   К О Р Р Е Л Я Ц И Й
 * Статистические данные, содержат внутри себя коррелируемые величины,
 * уникальное имя корреляции и ссылку на параметры задачи.
 */

public class JCorrelationPhiPsi extends JPDBCorrelation {
    /**
     * Display name handed to the base class; the PhiTeta and R14PhiTeta variants add a "(+)" or
     * "(-)" suffix through getName.
     */
    private final static String sCorrelationName = "Phi, Psi";

    public JCorrelationPhiPsi(jTaskOptions iOptions) throws Exception {
        super(sCorrelationName, iOptions);
    } // JCorrelationPhiPsi

    @Override
    protected void initVariableData(jTaskOptions iOption) {
        // Axes already set in the base, for example loaded with saved data, are kept as they are;
        // only a missing set gets the defaults below.
        iBodies = getVariables();
        if (iBodies != null) return;

        JPDBStatistics.jVariableData[] iBody = new JPDBStatistics.jVariableData[2];
        // Both axes cover -180..180 degrees in 200 bins, so each bin is 1.8 degrees wide.
        iBody[0] = new JPDBStatistics.jVariableData("Phi", DEFAULT_ANGLE_MIN, DEFAULT_ANGLE_MAX, DEFAULT_ANGLE_SIZE);
        iBody[1] = new JPDBStatistics.jVariableData("Psi", DEFAULT_ANGLE_MIN, DEFAULT_ANGLE_MAX, DEFAULT_ANGLE_SIZE);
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
            // поиск углов Phi, Psi

            // должны существовать. например, первый атом C
            //    и заглушка-Phi, и все остальное
            for (int i = iStructure.iAAStart; i <= iStructure.iAAStop; i++) {
                // дать синхронное итераторное перемещение
                jPDBAtom.AtomIterator iAtom1 =
                        (jPDBAtom.AtomIterator) iPDBAtom.atomIterator(iStructure, iModel);

                // перейти к аминокислоте номер i
                if (!iAtom1.jumpToAA(i))
                    throw new Exception("Invalid amino acid position!");

                // использовать listIterator для оперативной итерации
                jPDBAtom.jAtomItem iItemC1 = iAtom1.next(jPDBAtom.jAtomBitmask.jAtom.iAtomC, false);
                // The five atoms are taken in order along one iterator: C of residue i, then N,
                // CA, C of the next residue, then the N after that, so the search may cross
                // residues. Reordering these calls changes which atoms are found.
                jPDBAtom.jAtomItem iItemN2 = iAtom1.next(jPDBAtom.jAtomBitmask.jAtom.iAtomN, false);
                jPDBAtom.jAtomItem iItemCa2 = iAtom1.next(jPDBAtom.jAtomBitmask.jAtom.iAtomCA, false);
                jPDBAtom.jAtomItem iItemC2 = iAtom1.next(jPDBAtom.jAtomBitmask.jAtom.iAtomC, false);
                jPDBAtom.jAtomItem iItemN3 = iAtom1.next(jPDBAtom.jAtomBitmask.jAtom.iAtomN, false);

                // атом не получен - продолжить поиск
                if (iItemC1 == null ||
                        iItemN2 == null ||
                        iItemCa2 == null ||
                        iItemC2 == null ||
                        iItemN3 == null)
                    continue;

                // нельзя найти угол (отсутствует заглушка-Phi)
                //    нельзя найти один из 5 атомов
                float fPhi, fPsi;
                try {
                    // Phi uses C(i), N, CA, C; psi uses N, CA, C, N. Both share the middle three
                    // atoms.
                    fPhi = jPDBMath.getDihedralAngle(iItemC1, iItemN2, iItemCa2, iItemC2);
                    fPsi = jPDBMath.getDihedralAngle(iItemN2, iItemCa2, iItemC2, iItemN3);
                } catch (Exception ex)
        {
                    // A failed dihedral skips only this residue, not the whole structure.
                    continue;
                }

                // если получены оба угла, то учет их в двумерной
                //    корреляции
                int index0 = getIndex(0, fPhi);
                int index1 = getIndex(1, fPsi);
                // One count goes into the 2D cell for this (phi, psi) pair.
                iMatrix.incrementValue(index0, index1);
            }
        }
        catch (Exception ex) {
            // Any exception, including a failed jumpToAA, stops the loop; counts already added to
            // iMatrix stay there.
            bResult = false;
        }
        return bResult;
    } // run

} // JCorrelationPhiPsi
