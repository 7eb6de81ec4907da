/*
 * Loads a C801 declaration and its AMEF records into several databases through stored procedures.
 * connectDB prepares the calls on the main connection: error logging, C801 insert and end of
 * declaration. connectDB2 obtains the secondary connections by reflection and prepares their
 * calls. Calls depend on each other's results: insertC801 fills the declaration's id and
 * registration fields, which insertC801Con2 then sends to the secondary database, and
 * creareCertificat stores request parameters in a static field that creareCerere reads.
 * endDeclaratie commits or rolls back the secondary connections before closing the declaration on
 * the main one.
 */
package weltario.v0;

import dec.DECDbAccessRoot;
import dec.LogTrace;
import dec.Params;

import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

/**
 * Clasa responsabila cu manipularea obiectelor din DB
 */
public class DbAccessImpl extends DECDbAccessRoot
{
    //aceeasi conexiune la nivel de schema date
    //independent de declaratia efectiva
    private CallableStatement cstmtErrors;
    /**
     * Prepared in connectDB; endDeclaratie registers slots 1 and 2 as outputs and binds the state
     * code to slot 3.
     */
    private CallableStatement cstmtEndDeclaratie;
    /**
     * Twenty placeholders: slots 1 and 2 are outputs, 3 to 17 take C801 fields, and 18 to 20
     * return the id, registration number and registration date.
     */
    private CallableStatement cstmtC801;

    //start C801 Con2
    private CallableStatement cstmtC801Con2;
    /**
     * Sixteen placeholders: slots 3 to 14 take AMEF fields, and 15 and 16 return the county code
     * and region name.
     */
    private CallableStatement cstmtAMEFCon2;
    /**
     * Slot 3 takes the declaration id and slot 4 returns the request parameters.
     */
    private CallableStatement cstmtCreareCertificatCon2;
    /**
     * Stays null until connectDB2 obtains it; once it is set, later connectDB2 calls skip all
     * connection setup.
     */
    private Connection _connection2;
    /**
     * Deletes everything the secondary database holds for one declaration id, bound at slot 3.
     */
    private CallableStatement cstmtDelCon2;
    /**
     * Static, so the value is shared by all instances; each insertAMEFCon2 call overwrites it.
     */
    public static int _codJudet; //incarcat la AMEF Con2
    public static String _numeReg; //incarcat la AMEF Con2
    /**
     * Written by creareCertificat and read by creareCerere, so the certificate must be created
     * before the request.
     */
    public static String _paramsCerere; //incarcat la certificat Con2
    //sfarsit C801 Con2

    //start C801 Con3
    private Connection _connection3;
    /**
     * Eleven placeholders; slot 6 is an integer output and the rest take fixed or stored inputs.
     */
    private CallableStatement cstmtInsCerereCon3;
    //sfarsit C801 Con3

    //INREG_IVG
    private Connection _connection4;
    /**
     * The SQL text comes from the Params property c801SelectInregIVG; validareCifInSPV binds the
     * CIF as parameter 1 and reads a count from column 1.
     */
    private PreparedStatement pstmtSelectInregIVG;
    //sfarsit INREG_IVG

    /**
     * Constructorul care nu face nimic special.
     */
    public DbAccessImpl()
    {
    }

    /*
     * Metoda responsabila cu instantierea tuturor obiectelor de tip procedura din
     * pachetul de incarcare de date C801
     */
    @Override
    public String connectDB(Connection conn)
    {
        try
        {
            // _connection is inherited; on success the parent's message is returned unchanged
            // after the three calls below are prepared.
            String errMsg = super.connectDB(conn);
            cstmtErrors = _connection.prepareCall("{? = call dec_serv.insert_error_auto(?, ?)}");
            cstmtEndDeclaratie = _connection.prepareCall("{? = call c801_loader.end_declaratie(?, ?)}");

            cstmtC801 = _connection.prepareCall("{? = call c801_loader.insert_C801(?, ?, ?, ?, " +
                              "?, ?, ?, ?, ?, ?, ?, " +
                              "?, ?, ?, ?, ?, ?, ?, ?)}");

            return errMsg;
        }
        catch (Throwable ex)
        {
            // Any failure returns the exception text instead of throwing; statements prepared
            // before the failure stay set.
            return ex.toString();
        }
    }

    /*
      Deschide conexiunile secundare (AMEF, cereri, INREG_IVG) si pregateste procedurile lor
     */
    public void connectDB2(long decIdRef, long inlocuire)
    {
      // On repeat calls, the only work done is the optional delete; connections 3 and 4 are not
      // retried here.
      if (_connection2 != null)
      {
        if (inlocuire != 0)
        {
          delCon2(decIdRef);
        }

        return; //nimic de facut
      }

      Class cls = null;
      java.lang.reflect.Method methGet = null;
      String strTmp = null;
      try
      {
        // DECConnection is resolved by name at run time, and its static getConnection is invoked
        // with a key naming each connection.
        cls = Class.forName("validator.DECConnection");
        methGet = cls.getMethod("getConnection", String.class);

        _connection2 = (Connection)methGet.invoke(null, "conAmef");

        // A null connection is treated as a failure. The message from getEroareConectare is used
        // when it has more than one non-blank character, otherwise a fixed text, and it is
        // recorded with severity 4.
        if (_connection2 == null)
        {
          methGet = cls.getMethod("getEroareConectare");
          strTmp = (String)methGet.invoke(null);

          establishResults((strTmp != null && strTmp.trim().length() > 1)
                           ? strTmp : "eroare conexiune secundara",
                           4, "conectare la BD secundara");

          // Returning here also skips the cereri and INREG_IVG connections.
          return;
        }

        cstmtC801Con2 = _connection2.prepareCall("{? = call c801_loader.insert_C801(?, ?, ?, ?, " +
                          "?, ?, ?, ?, ?, ?, ?, " +
                          "?, ?, ?, ?, ?, ?, ?, ?)}");

        cstmtAMEFCon2 = _connection2.prepareCall("{? = call c801_loader.insert_AMEF(?, ?, ?, ?, " +
                            "?, ?, ?, ?, ?, ?, ?, ?, " +
                            "?, ?, ?)}");


        cstmtCreareCertificatCon2 = _connection2.prepareCall("{? = call c801_loader.creare_certificat(?, ?, ?)}");


        cstmtDelCon2 = _connection2.prepareCall("{? = call c801_loader.delete_all(?, ?)}");

        // A nonzero inlocuire clears the secondary data already stored for decIdRef right after
        // the calls are prepared.
        if (inlocuire != 0)
        {
          delCon2(decIdRef);
        }
      }
      catch (Throwable e)
      {
        // Errors are recorded and setup continues with the next connection instead of stopping.
        establishResults(e.toString(), 4, "conectare la BD secundara");
      }

      //  CereriOnline
      try
      {
        // Reuses the class and getConnection method found in the first block.
        _connection3 = (Connection)methGet.invoke(null, "conCereri");

        if (_connection3 == null)
        {
          methGet = cls.getMethod("getEroareConectare");
          strTmp = (String)methGet.invoke(null);

          establishResults((strTmp != null && strTmp.trim().length() > 1)
                           ? strTmp : "eroare conexiune cereri",
                           4, "conectare la BD cereri");

          return;
        }

        cstmtInsCerereCon3 = _connection3.prepareCall("{? = call cereri_servicii.ins_cerere(?, ?, ?, ?, " +
                                    "?, ?, ?, ?, ?, ?)}");
      }
      catch (Throwable e)
      {
        establishResults(e.toString(), 4, "conectare la BD cereri");
      }
      //  sfarsit CereriOnline

      //  INREG_IVG

      try
      {
        _connection4 = (Connection)methGet.invoke(null, "c801ConInregIVG");

        if (_connection4 == null)
        {
          methGet = cls.getMethod("getEroareConectare");
          strTmp = (String)methGet.invoke(null);

          establishResults((strTmp != null && strTmp.trim().length() > 1)
                           ? strTmp : "eroare conexiune INREG_IVG",
                           4, "conectare la BD INREG_IVG");

          return;
        }

        // Setup for the third connection reads its query text from configuration rather than
        // preparing a fixed procedure call.
        pstmtSelectInregIVG = _connection4.prepareStatement(Params.getProperty("c801SelectInregIVG"));
      }
      catch (Throwable e)
      {
        establishResults(e.toString(), 4, "conectare la BD INREG_IVG");
      }
      //  sfarsit INREG_IVG
    }

    /**
     * finalizeaza declaratia: commit/rollback pe conexiunile secundare si apel end_declaratie
     * @param codStare int
     * @return String
     */
  public String endDeclaratie(int codStare)
  {
    String rezultat = null;
    int codOracle = 0;
    try
    {
      // Commit or rollback on each secondary connection that is open.
      if (_connection2!=null || _connection3!=null)
      {
        // A negative codStare rolls back both secondary connections; zero or positive commits
        // them.
        if(codStare < 0)
        {
          if (_connection2!=null)
          {
            _connection2.rollback();
          }
          if (_connection3!=null)
          {
            _connection3.rollback();
          }
        }
        else
        {
          if (_connection2!=null)
          {
            _connection2.commit();
          }
          if (_connection3!=null)
          {
            _connection3.commit();
          }
        }
      }
    }
    catch (Throwable e)
    {
      // A failed commit or rollback forces codStare to -3, so end_declaratie below still runs, but
      // with a failure state.
      codOracle = 4;
      codStare = -3;
      rezultat = "connection2 sau 3: " + e.toString();

      //la final terminare agent
      try
      {
        java.lang.reflect.Method methTerminare = null;
        Class cls = Class.forName("validator.DECConnection");

        // Any error from this reflective call is swallowed, so error logging and the TError write
        // still happen.
        methTerminare = cls.getMethod("terminareAgentLaFinalDeclaratie");
        methTerminare.invoke(null);
      }
      catch (Throwable ex)
      {
      }

      //afisare eroare
      rezultat = "eroare endDeclaratie: " + rezultat;
      LogTrace.log(rezultat, 2);

      //scriere TError
      insertErrorAuto("TErrEndDec23", rezultat);
    }
    try
    {
      // Output slots 1 and 2 receive the result text and a numeric code; the state goes into slot
      // 3.
      cstmtEndDeclaratie.registerOutParameter(1, Types.VARCHAR);
      cstmtEndDeclaratie.registerOutParameter(2, Types.INTEGER);

      cstmtEndDeclaratie.setInt(3, codStare);

      cstmtEndDeclaratie.execute();
      try
      {
        rezultat = cstmtEndDeclaratie.getString(1);
        codOracle = cstmtEndDeclaratie.getInt(2);
      }
      catch (Throwable e)
      {
        // Reading the outputs can fail separately from execution; both paths record code 4 with
        // the exception text.
        codStare = -3;

        codOracle = 4;
        rezultat = e.toString();
      }
    }
    catch (Throwable e)
    {
      codStare = -3;

      codOracle = 4;
      rezultat = e.toString();
    }


    // Codes above 1 count as errors. For example, a returned 4 prefixes the text, logs it and
    // writes a TError row, while 0 or 1 returns the text unchanged. A successful end_declaratie
    // call overwrites the code set by a commit failure, so only its own outcome decides this
    // branch.
    if (codOracle > 1)
    {
      //terminare agent
      try
      {
        Class clsConnection = Class.forName("validator.DECConnection");

        Method methTerminareLaFinalDeclaratie =
      clsConnection.getMethod("terminareAgentLaFinalDeclaratie");
        methTerminareLaFinalDeclaratie.invoke(null);

      }
    catch (Throwable ex)
    {
    }

    //afisare eroare
    rezultat = "eroare endDeclaratie: " + rezultat;
    LogTrace.log(rezultat, 2);

    //scriere TError
    insertErrorAuto("TErrEndDec", rezultat);
}

// May be null when end_declaratie succeeds and returns no text.
return rezultat;
}

/**
 * Calls dec_serv.insert_error_auto with a type and message and returns its text output. It catches
 * every Throwable and returns its text, so error paths can call it without another try block.
 */
public String insertErrorAuto(String tip, String mesaj)
{
  try
  {
    //setare parametri
    cstmtErrors.registerOutParameter(1, Types.VARCHAR);
    cstmtErrors.setString(2, tip);
    cstmtErrors.setString(3, mesaj);

    cstmtErrors.execute();

    return cstmtErrors.getString(1);
  }
  catch(Throwable th)
  {
    return th.toString();
  }
}

  //   Proceduri dependente de obiectele necesare incarcarii in DB

  /**
   * Insereaza un C801 in DB si atribuie acestuia un cod de declaratie din partea procedurii care il insereaza
   * @param c801 C801
   * @return String
   */
  public String insertC801(C801 c801)
  {
    String operatie = "C801";

    try
    {
      //setare parametri
      cstmtC801.registerOutParameter(1, Types.VARCHAR);
      // Slots 18 to 20 must be registered as outputs before execute, or the reads after it fail.
      cstmtC801.registerOutParameter(2, Types.INTEGER);
      cstmtC801.registerOutParameter(18, Types.BIGINT);

      cstmtC801.registerOutParameter(19, Types.VARCHAR);
      cstmtC801.registerOutParameter(20, Types.VARCHAR);

      cstmtC801.setString(3, c801._an_r);
      cstmtC801.setString(4, c801._luna_r);
      cstmtC801.setString(5, c801._totalPlata_A);
      cstmtC801.setString(6, c801._cif);
      cstmtC801.setString(7, c801._den_soc);
      cstmtC801.setString(8, c801._adresa_soc);
      cstmtC801.setString(9, c801._cif_rep);
      cstmtC801.setString(10, c801._nume_rep);
      cstmtC801.setString(11, c801._adresa_rep);
      cstmtC801.setString(12, c801._tip_act);
      cstmtC801.setString(13, c801._data_ci_rep);
      cstmtC801.setString(14, c801._serie_ci_rep);
      cstmtC801.setString(15, c801._nr_ci_rep);
      cstmtC801.setString(16, c801._eliberat_ci_rep);
      cstmtC801.setString(17, c801._calitate_rep);

      cstmtC801.execute();

      // Written back into the C801 object, because insertC801Con2 later sends these three values
      // as inputs.
      c801._decId = cstmtC801.getLong(18);
      c801._nrInregistrare = cstmtC801.getString(19);
      c801._dataInregistrare = cstmtC801.getString(20);

      // On failure the catch below reports the exception text with severity 4 under the same
      // operation name.
      return establishResults(cstmtC801, operatie);
    }
    catch (Throwable ex)
    {
      return establishResults(ex.toString(), 4, operatie);
    }
  }

  /*
     Insereaza C801 in DB2
   */
 public String insertC801Con2(C801 c801)
 {
    String operatie = "C801 Con2";

    try
    {
      //setare parametri
      cstmtC801Con2.registerOutParameter(1, Types.VARCHAR);
      cstmtC801Con2.registerOutParameter(2, Types.INTEGER);
      cstmtC801Con2.setString(3, c801._an_r);
      cstmtC801Con2.setString(4, c801._luna_r);
      cstmtC801Con2.setString(5, c801._totalPlata_A);
      cstmtC801Con2.setString(6, c801._cif);
      cstmtC801Con2.setString(7, c801._den_soc);
      cstmtC801Con2.setString(8, c801._adresa_soc);
      cstmtC801Con2.setString(9, c801._cif_rep);
      cstmtC801Con2.setString(10, c801._nume_rep);
      cstmtC801Con2.setString(11, c801._adresa_rep);
      cstmtC801Con2.setString(12, c801._tip_act);
      cstmtC801Con2.setString(13, c801._data_ci_rep);
      cstmtC801Con2.setString(14, c801._serie_ci_rep);
      cstmtC801Con2.setString(15, c801._nr_ci_rep);
      cstmtC801Con2.setString(16, c801._eliberat_ci_rep);
      cstmtC801Con2.setString(17, c801._calitate_rep);
      // Same placeholder layout as insertC801, but here slots 18 to 20 are inputs, so the
      // secondary row carries the main database's id and registration data.
      cstmtC801Con2.setLong(18, c801._decId);
      cstmtC801Con2.setString(19, c801._nrInregistrare);
      cstmtC801Con2.setString(20, c801._dataInregistrare);

      cstmtC801Con2.execute();

      return establishResults(cstmtC801Con2, operatie);
    }
    catch (Throwable ex)
    {
      return establishResults(ex.toString(), 4, operatie);
    }
 }


/*
    Validare CIF in SPV
 */
public String validareCifInSPV(C801 c801)
{
  ResultSet rs = null;
  String operatie = "Select INREG_IVG";

  try
  {
    // A null or non-numeric CIF makes parseLong throw, which leads to the "*" result below.
    pstmtSelectInregIVG.setLong(1, Long.parseLong(c801._cif));

    //execute!
    rs = pstmtSelectInregIVG.executeQuery();
    // The query is expected to return one row whose first column is the count of SPV accounts for
    // this CIF.
    rs.next();

    long count = rs.getLong(1);
    rs.close();
    rs = null;

    //exista cont SPV pe CIF
    if (count > 0)
    {
      //declaratia poate fi salvata
      return null;
    }
    else
    {
      // A count of zero returns a message for the user; a positive count returns null, which means
      // the declaration may be saved.
      return "Nu exista un cont SPV pt. CIF-ul din declaratie," +
        " prin care sa puteti accesa certificatul NUI." +
        " Va rugam sa creati un cont SPV pe acest CIF inainte de a depune C801" +
        " sau sa solicitati certificatul NUI la ghiseu";
    }
  }
  catch (Throwable ex)
  {
    establishResults(ex.toString(), 4, operatie);
    // "*" marks a technical failure, which is recorded through establishResults, and keeps it
    // apart from a missing account.
    return "*";
  }
  finally
  {
    // Only reached with a non-null set when an exception hit before the explicit close, since rs
    // is nulled after closing.
    if( rs != null)
    {
      try
      {
        rs.close();
      }
      catch(Throwable th)
      {
      }
    }
  }



}
  /*
     Insereaza AMEF in DB2
     + inca doua field-uri:
     -codJudet
     -denumireReg
   */
 public String insertAMEFCon2(AMEF amef)
 {
    String operatie = "AMEF Con2";

    try
    {
      //setare parametri
      cstmtAMEFCon2.registerOutParameter(1, Types.VARCHAR);
      cstmtAMEFCon2.registerOutParameter(2, Types.INTEGER);

      cstmtAMEFCon2.registerOutParameter(15, Types.INTEGER); //codJudet
      cstmtAMEFCon2.registerOutParameter(16, Types.VARCHAR); //numeReg

      cstmtAMEFCon2.setString(3, amef._tip);
      cstmtAMEFCon2.setString(4, amef._model);
      cstmtAMEFCon2.setString(5, amef._config);
      cstmtAMEFCon2.setString(6, amef._serie);
      cstmtAMEFCon2.setString(7, amef._nr_autoriz);
      cstmtAMEFCon2.setString(8, amef._data_autoriz);
      cstmtAMEFCon2.setString(9, amef._jud);
      cstmtAMEFCon2.setString(10, amef._loc);
      cstmtAMEFCon2.setString(11, amef._strada);
      cstmtAMEFCon2.setString(12, amef._rest_adr);
      cstmtAMEFCon2.setString(13, amef._tip_activitate);
      cstmtAMEFCon2.setString(14, amef._nr_taxi);

      cstmtAMEFCon2.execute();

      // Kept in static fields so that code after this call can use the county and region returned
      // by the procedure.
      _codJudet = cstmtAMEFCon2.getInt(15);
      _numeReg = cstmtAMEFCon2.getString(16);

      return establishResults(cstmtAMEFCon2, operatie);
    }
    catch (Throwable ex)
    {
      return establishResults(ex.toString(), 4, operatie);
    }
 }

  /*
     Creare certificat in con2 pentru declaratia data;
     parametrii cererii se pastreaza in _paramsCerere
 */
 public String creareCertificat(int decId)
 {
    String operatie = "Creare certificat Con2";

    try
    {
      //setare parametri
      cstmtCreareCertificatCon2.registerOutParameter(1, Types.VARCHAR);

      cstmtCreareCertificatCon2.registerOutParameter(2, Types.INTEGER);

      cstmtCreareCertificatCon2.registerOutParameter(4, Types.VARCHAR);

      // The declaration id goes into slot 3 and the procedure fills slot 4 with the request
      // parameters.
      cstmtCreareCertificatCon2.setInt(3, decId);

      cstmtCreareCertificatCon2.execute();

      // creareCerere passes this text on as its fourth argument.
      _paramsCerere = cstmtCreareCertificatCon2.getString(4);

      return establishResults(cstmtCreareCertificatCon2, operatie);
    }
    catch (Throwable ex)
    {
      return establishResults(ex.toString(), 4, operatie);
    }
}

 public String creareCerere()
 {
    String operatie = "Creare cerere Con3";

    try
    {
      //setare parametri
      cstmtInsCerereCon3.registerOutParameter(1, Types.VARCHAR);
      // Only slots 1 and 6 are outputs; every other slot is bound to a fixed value or to
      // _paramsCerere.
      cstmtInsCerereCon3.registerOutParameter(6, Types.INTEGER);
      cstmtInsCerereCon3.setString(2, "utilizator");
      cstmtInsCerereCon3.setString(3, "cerereNuiC801");
      // Still null if creareCertificat has not run in this process, because the static field
      // starts null.
      cstmtInsCerereCon3.setString(4, _paramsCerere);
      cstmtInsCerereCon3.setString(5, "PDF");
      cstmtInsCerereCon3.setString(7, "amef");
      cstmtInsCerereCon3.setString(8, null);
      cstmtInsCerereCon3.setInt(9, 0);
      cstmtInsCerereCon3.setInt(10, 0);
      cstmtInsCerereCon3.setString(11, "N");

      cstmtInsCerereCon3.execute();

      String rezultat = cstmtInsCerereCon3.getString(1);
      long cerereId = cstmtInsCerereCon3.getInt(6);

      // A null text from ins_cerere means success, and null is returned without calling
      // establishResults; any other text is reported as a severity 4 error.
      if( rezultat == null )
      {
        return null;
      }
      else
      {
        return establishResults(rezultat , 4, operatie);
      }
    }
    catch (Throwable ex)
    {
      return establishResults(ex.toString(), 4, operatie);
    }
}


 /**
  * Deletes all secondary data for a declaration through delete_all; connectDB2 calls it when
  * inlocuire is nonzero.
  */
 public String delCon2(long decId)
 {
    String operatie = "del_Con2";

    try
    {
      //setare parametri
      cstmtDelCon2.registerOutParameter(1, Types.VARCHAR);
      cstmtDelCon2.registerOutParameter(2, Types.INTEGER);
      // The id is bound as a long, matching the decIdRef passed in by connectDB2.
      cstmtDelCon2.setLong(3, decId);

      cstmtDelCon2.execute();

      return establishResults(cstmtDelCon2, operatie);
    }

    catch (Throwable ex)
    {
      return establishResults(ex.toString(), 4, operatie);
    }

 }


}
