-- Schema c801, in forma cea mai simpla: BD principala, BD AMEF, BD cereri si INREG_IVG in aceeasi
-- baza. Pozitiile OUT ale apelurilor {? = call f(...)} din DbAccessImpl sunt declarate OUT la locul
-- lor; coloanele rezultatului umplu, in ordine, parametrii de iesire inregistrati.
-- Ce tine de declaratia curenta (dec_id) ramane in sesiune: c801.dec_id.
drop schema if exists dec_serv, c801_loader, cereri_servicii cascade;
drop table if exists inreg_ivg;
create schema dec_serv;
create schema c801_loader;
create schema cereri_servicii;

create table inreg_ivg (cif bigint primary key);
create table dec_serv.erori_auto (id serial primary key, tip text, mesaj text, creat timestamp default now());

-- BD principala
create table c801_loader.declaratie (dec_id bigserial primary key, nr_inregistrare text, data_inregistrare text,
  stare integer, an_r text, luna_r text, totalPlata_A text, cif text, den_soc text, adresa_soc text, cif_rep text,
  nume_rep text, adresa_rep text, tip_act text, data_ci_rep text, serie_ci_rep text, nr_ci_rep text,
  eliberat_ci_rep text, calitate_rep text);
-- BD AMEF
create table c801_loader.c801 (dec_id bigint primary key, nr_inregistrare text, data_inregistrare text,
  an_r text, luna_r text, totalPlata_A text, cif text, den_soc text, adresa_soc text, cif_rep text,
  nume_rep text, adresa_rep text, tip_act text, data_ci_rep text, serie_ci_rep text, nr_ci_rep text,
  eliberat_ci_rep text, calitate_rep text);
create table c801_loader.amef (amef_id serial primary key, dec_id bigint, tip text, model text, config text,
  serie text, nr_autoriz text, data_autoriz text, jud text, loc text, strada text, rest_adr text,
  tip_activitate text, nr_taxi text);
create table c801_loader.certificat (certificat_id serial primary key, dec_id bigint, creat timestamp default now());
-- BD cereri
create table cereri_servicii.cerere (cerere_id serial primary key, utilizator text, tip text, parametri text,
  format text, aplicatie text, detalii text, param1 integer, param2 integer, urgent text);

create function dec_serv.insert_error_auto(p_tip text, p_mesaj text) returns text as $$
  insert into dec_serv.erori_auto (tip, mesaj) values (p_tip, p_mesaj) returning null::text;
$$ language sql;

-- forma BD principale: atribuie dec_id, numarul si data de inregistrare
create function c801_loader.insert_c801(out rezultat text, out cod integer,
  p_an_r text, p_luna_r text, p_totalPlata_A text, p_cif text, p_den_soc text, p_adresa_soc text, p_cif_rep text,
  p_nume_rep text, p_adresa_rep text, p_tip_act text, p_data_ci_rep text, p_serie_ci_rep text, p_nr_ci_rep text,
  p_eliberat_ci_rep text, p_calitate_rep text,
  out dec_id bigint, out nr_inregistrare text, out data_inregistrare text) as $$
begin
  insert into c801_loader.declaratie (an_r, luna_r, totalPlata_A, cif, den_soc, adresa_soc, cif_rep, nume_rep,
    adresa_rep, tip_act, data_ci_rep, serie_ci_rep, nr_ci_rep, eliberat_ci_rep, calitate_rep)
  values (p_an_r, p_luna_r, p_totalPlata_A, p_cif, p_den_soc, p_adresa_soc, p_cif_rep, p_nume_rep,
    p_adresa_rep, p_tip_act, p_data_ci_rep, p_serie_ci_rep, p_nr_ci_rep, p_eliberat_ci_rep, p_calitate_rep)
  returning declaratie.dec_id into dec_id;
  nr_inregistrare := 'C801-' || dec_id;
  data_inregistrare := to_char(current_date, 'DD.MM.YYYY');
  update c801_loader.declaratie d set nr_inregistrare = insert_c801.nr_inregistrare,
    data_inregistrare = insert_c801.data_inregistrare where d.dec_id = insert_c801.dec_id;
  perform set_config('c801.dec_id', dec_id::text, false);
  cod := 0;
end $$ language plpgsql;

-- forma BD AMEF: primeste dec_id, numarul si data de inregistrare
create function c801_loader.insert_c801(out rezultat text, out cod integer,
  p_an_r text, p_luna_r text, p_totalPlata_A text, p_cif text, p_den_soc text, p_adresa_soc text, p_cif_rep text,
  p_nume_rep text, p_adresa_rep text, p_tip_act text, p_data_ci_rep text, p_serie_ci_rep text, p_nr_ci_rep text,
  p_eliberat_ci_rep text, p_calitate_rep text,
  p_dec_id bigint, p_nr_inregistrare text, p_data_inregistrare text) as $$
begin
  insert into c801_loader.c801 values (p_dec_id, p_nr_inregistrare, p_data_inregistrare, p_an_r, p_luna_r,
    p_totalPlata_A, p_cif, p_den_soc, p_adresa_soc, p_cif_rep, p_nume_rep, p_adresa_rep, p_tip_act,
    p_data_ci_rep, p_serie_ci_rep, p_nr_ci_rep, p_eliberat_ci_rep, p_calitate_rep);
  perform set_config('c801.dec_id', p_dec_id::text, false);
  cod := 0;
end $$ language plpgsql;

create function c801_loader.end_declaratie(out rezultat text, out cod integer, p_stare integer) as $$
begin
  update c801_loader.declaratie set stare = p_stare
   where dec_id = nullif(current_setting('c801.dec_id', true), '')::bigint
  returning 'Declaratia ' || nr_inregistrare || ' din ' || data_inregistrare || ' are starea ' || p_stare
  into rezultat;
  rezultat := coalesce(rezultat, 'Nicio declaratie incarcata');
  cod := 0;
end $$ language plpgsql;

create function c801_loader.insert_amef(out rezultat text, out cod integer,
  p_tip text, p_model text, p_config text, p_serie text, p_nr_autoriz text, p_data_autoriz text, p_jud text,
  p_loc text, p_strada text, p_rest_adr text, p_tip_activitate text, p_nr_taxi text,
  out cod_judet integer, out nume_reg text) as $$
declare
  v_dec_id bigint := current_setting('c801.dec_id')::bigint;
  v_amef_id integer;
begin
  insert into c801_loader.amef (dec_id, tip, model, config, serie, nr_autoriz, data_autoriz, jud, loc, strada,
    rest_adr, tip_activitate, nr_taxi)
  values (v_dec_id, p_tip, p_model, p_config, p_serie, p_nr_autoriz, p_data_autoriz, p_jud, p_loc, p_strada,
    p_rest_adr, p_tip_activitate, p_nr_taxi)
  returning amef_id into v_amef_id;
  cod_judet := p_jud::integer;
  select c.nr_inregistrare || '/' || v_amef_id into nume_reg from c801_loader.c801 c where c.dec_id = v_dec_id;
  cod := 0;
end $$ language plpgsql;

create function c801_loader.creare_certificat(out rezultat text, out cod integer, p_dec_id integer,
  out params_cerere text) as $$
declare
  v_certificat_id integer;
begin
  insert into c801_loader.certificat (dec_id) values (p_dec_id) returning certificat_id into v_certificat_id;
  params_cerere := 'decId=' || p_dec_id || ';certificatId=' || v_certificat_id;
  cod := 0;
end $$ language plpgsql;

create function c801_loader.delete_all(out rezultat text, out cod integer, p_dec_id bigint) as $$
begin
  delete from c801_loader.amef where dec_id = p_dec_id;
  delete from c801_loader.certificat where dec_id = p_dec_id;
  delete from c801_loader.c801 where dec_id = p_dec_id;
  cod := 0;
end $$ language plpgsql;

create function cereri_servicii.ins_cerere(out rezultat text, p_utilizator text, p_tip text, p_parametri text,
  p_format text, out cerere_id integer, p_aplicatie text, p_detalii text, p_param1 integer, p_param2 integer,
  p_urgent text) as $$
begin
  insert into cereri_servicii.cerere (utilizator, tip, parametri, format, aplicatie, detalii, param1, param2, urgent)
  values (p_utilizator, p_tip, p_parametri, p_format, p_aplicatie, p_detalii, p_param1, p_param2, p_urgent)
  returning cerere.cerere_id into cerere_id;
end $$ language plpgsql;
