-- The two tables that the relay reads and updates through Supabase's REST interface
create table tenants (
  id text primary key,
  name text not null
);

create table print_jobs (
  id bigserial primary key,
  tenant_id text not null references tenants(id),
  content text not null, -- StarWebPrint XML, turned into ESC/POS by EscPosConverter
  status text not null default 'pending',
  created_at timestamptz not null default now()
);
