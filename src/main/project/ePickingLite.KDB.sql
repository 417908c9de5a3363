-- ePickingLite data database (.KDB): the pick list.
CREATE TABLE PICKLIST (ITEM NTEXT, DESCR NTEXT, LOC NTEXT, QTY REAL);
INSERT INTO PICKLIST VALUES ('A100', 'Bolts M6', 'R1', 40), ('A200', 'Nuts M6', 'R1', 25), ('B300', 'Washers', 'R2', 100);
