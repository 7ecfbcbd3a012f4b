package de.renvofen.dms.compiler;

/**
 * Eine veränderte Service-IO-Schnittstelle, bestehend aus Serviceprogramm und FD-Name.
 */
record ServiceIOFingerprintChange(String serviceProgram, String fdName) {}
