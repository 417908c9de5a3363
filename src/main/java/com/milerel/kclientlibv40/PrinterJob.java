package com.milerel.kclientlibv40;

/**
 * One print slot of CDadosCarregados.printerJobs; initDisplay gives each slot a new, empty job.
 */
public class PrinterJob {
}
