package com.ibm.wca.MassLoader.Writer;

// this is a dummy class
class OracleLoadWriterClosure
{
}
