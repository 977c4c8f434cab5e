-- The tables the service reads and writes, in their plainest form (NUMERIC, DATE, VARCHAR, no keys).
-- Times are UTC; heights of zero points in metres, W in cm.

CREATE TABLE w_abstich_haupt (messtellen_nr NUMERIC, zeit DATE, w NUMERIC, status NUMERIC);
CREATE TABLE w_abstich_redundanz (messtellen_nr NUMERIC, zeit DATE, w NUMERIC, status NUMERIC);
CREATE TABLE w_abstich_min_haupt (messtellen_nr NUMERIC, zeit DATE, w NUMERIC, status NUMERIC);
CREATE TABLE w_abstich_min_redundanz (messtellen_nr NUMERIC, zeit DATE, w NUMERIC, status NUMERIC);
CREATE TABLE w_abstich_hand_haupt (messtellen_nr NUMERIC, zeit DATE, w NUMERIC, status NUMERIC);
CREATE TABLE w_abstich_hand_redundanz (messtellen_nr NUMERIC, zeit DATE, w NUMERIC, status NUMERIC);
CREATE TABLE w_abstich_system_haupt (messtellen_nr NUMERIC, zeit DATE, w NUMERIC, status NUMERIC);
CREATE TABLE w_abstich_system_redundanz (messtellen_nr NUMERIC, zeit DATE, w NUMERIC, status NUMERIC);
CREATE TABLE w_haupt (messtellen_nr NUMERIC, zeit DATE, w NUMERIC, status NUMERIC);
CREATE TABLE w_redundanzsystem (messtellen_nr NUMERIC, zeit DATE, w NUMERIC, status NUMERIC);
CREATE TABLE w_max_haupt (messtellen_nr NUMERIC, zeit DATE, w NUMERIC, status NUMERIC);
CREATE TABLE w_max_redundanz (messtellen_nr NUMERIC, zeit DATE, w NUMERIC, status NUMERIC);
CREATE TABLE w_hand_haupt (messtellen_nr NUMERIC, zeit DATE, w NUMERIC, status NUMERIC);
CREATE TABLE w_hand_redundanz (messtellen_nr NUMERIC, zeit DATE, w NUMERIC, status NUMERIC);
CREATE TABLE w_system_haupt (messtellen_nr NUMERIC, zeit DATE, w NUMERIC, status NUMERIC);
CREATE TABLE w_system_redundanz (messtellen_nr NUMERIC, zeit DATE, w NUMERIC, status NUMERIC);
CREATE TABLE q_haupt (messtellen_nr NUMERIC, zeit DATE, q NUMERIC, status NUMERIC);
CREATE TABLE q_max_haupt (messtellen_nr NUMERIC, zeit DATE, q NUMERIC, status NUMERIC);
CREATE TABLE w_scheitel_haupt (messtellen_nr NUMERIC, zeit DATE, w NUMERIC);
CREATE TABLE w (messtellen_nr NUMERIC, zeit DATE, w NUMERIC);
CREATE TABLE w_max (messtellen_nr NUMERIC, zeit DATE, w NUMERIC);
CREATE TABLE w_scheitel (messtellen_nr NUMERIC, zeit DATE, w NUMERIC);
CREATE TABLE q_scheitel_haupt (messtellen_nr NUMERIC, zeit DATE, q NUMERIC);
CREATE TABLE q (messtellen_nr NUMERIC, zeit DATE, q NUMERIC, quelle NUMERIC);
CREATE TABLE q_max (messtellen_nr NUMERIC, zeit DATE, q NUMERIC, quelle NUMERIC);
CREATE TABLE q_scheitel (messtellen_nr NUMERIC, zeit DATE, q NUMERIC, quelle NUMERIC);
CREATE TABLE w_updates (messtellen_nr NUMERIC, reihe VARCHAR(20), beginn DATE, ende DATE);
CREATE TABLE q_updates (messtellen_nr NUMERIC, reihe VARCHAR(20), beginn DATE, ende DATE);
CREATE TABLE w_pruefung (messtellen_nr NUMERIC, von DATE, bis DATE);
CREATE TABLE q_pruefung (messtellen_nr NUMERIC, von DATE, bis DATE);
CREATE TABLE ak_gueltigkeit (messtellen_nr NUMERIC, kurve NUMERIC, zu_kurve NUMERIC, von DATE, bis DATE);
CREATE TABLE ak_wert (kurve NUMERIC, w NUMERIC, q NUMERIC);
CREATE TABLE abstichnullpunkt (messtellen_nr NUMERIC, gueltig_ab DATE, hoehe NUMERIC);
CREATE TABLE pegelnullpunkt (messtellen_nr NUMERIC, gueltig_ab DATE, hoehe NUMERIC);
CREATE TABLE messstelle (messtellen_nr NUMERIC, quelle_q NUMERIC);
