package com.ibm.wca.subsys;

/**
 * A subsystem that a host runs by handing it an argument envelope.
 * execute answers the outcome of the run; abort, commit and rollback
 * answer whether the subsystem did what was asked.
 */
public interface SubSystemIntf
{
  boolean abort();

  boolean commit();

  boolean rollback();

  /**
   * Reading the existing class comment, execute answers the run's outcome and the other three
   * answer whether they did as asked.
   */
  String execute(String argEnvelope, String commandID);
}
