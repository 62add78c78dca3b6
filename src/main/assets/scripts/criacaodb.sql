CREATE TABLE IF NOT EXISTS tb_conexao (
    id_licenca INTEGER,
    url_internet TEXT,
    url_local TEXT,
    data_validade TEXT,
    razao_social TEXT,
    solicita_nome_dispositivo INTEGER
);

CREATE TABLE IF NOT EXISTS tb_versao (
    versao TEXT PRIMARY KEY,
    descricao TEXT,
    data_versao TEXT
);

CREATE TABLE IF NOT EXISTS tb_configuracao (
    id_configuracao INTEGER PRIMARY KEY,
    id_usuario INTEGER,
    email_conf TEXT,
    email_aut TEXT,
    senha_aut TEXT,
    host TEXT,
    porta INTEGER,
    tls INTEGER
);

CREATE TABLE IF NOT EXISTS tb_usuario (
    login TEXT PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS tb_ponto_venda (
    id_ponto_venda INTEGER,
    cod_ponto_venda TEXT,
    id_usuario INTEGER,
    nome_ponto_venda TEXT,
    id_comissionado INTEGER,
    cod_comissionado TEXT,
    PRIMARY KEY (id_ponto_venda, id_usuario)
);

CREATE TABLE IF NOT EXISTS tb_intervalo_ponto_upload (
    ponto_inicial INTEGER,
    ponto_final INTEGER,
    UNIQUE (ponto_inicial, ponto_final)
);

CREATE TABLE IF NOT EXISTS tb_permissao (
    permissao TEXT PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS tb_termo (
    termo TEXT PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS tb_tipo_endereco (
    id_tipo_endereco INTEGER PRIMARY KEY,
    nome TEXT,
    tipo_comercial INTEGER,
    ativo INTEGER
);

CREATE TABLE IF NOT EXISTS tb_tipo_telefone (
    id_tipo_telefone INTEGER PRIMARY KEY,
    nome TEXT,
    ativo INTEGER
);

CREATE TABLE IF NOT EXISTS tb_estado_civil (
    id_estado_civil INTEGER PRIMARY KEY,
    nome TEXT,
    ativo INTEGER
);

CREATE TABLE IF NOT EXISTS tb_profissao (
    id_profissao INTEGER PRIMARY KEY,
    nome TEXT,
    ativo INTEGER
);

CREATE TABLE IF NOT EXISTS tb_banco (
    id_banco INTEGER PRIMARY KEY,
    codigo_banco TEXT,
    nome_banco TEXT,
    sn_informa_tipo_operacao TEXT,
    qt_numeros_tipo_operacao INTEGER,
    qt_numeros_conta INTEGER,
    qt_numeros_digito_conta INTEGER,
    qt_numeros_agencia INTEGER,
    qt_numeros_digito_agencia INTEGER,
    ativo INTEGER
);

CREATE TABLE IF NOT EXISTS tb_cliente_tipo_documento_complementar (
    id_tipo_documento INTEGER PRIMARY KEY,
    descricao TEXT,
    tipo_pessoa TEXT,
    ativo INTEGER
);

CREATE TABLE IF NOT EXISTS tb_cidade (
    id_cidade INTEGER PRIMARY KEY,
    nome TEXT,
    uf TEXT,
    ativo INTEGER
);

CREATE TABLE IF NOT EXISTS tb_forma_contato (
    id_forma_contato INTEGER PRIMARY KEY,
    descricao TEXT,
    ativo INTEGER
);

CREATE TABLE IF NOT EXISTS tb_comprovante_renda (
    id_comprovante_renda INTEGER PRIMARY KEY,
    descricao TEXT,
    tipo_pessoa TEXT,
    ativo INTEGER
);

CREATE TABLE IF NOT EXISTS tb_marca (
    id_marca INTEGER PRIMARY KEY,
    nome TEXT
);

CREATE TABLE IF NOT EXISTS tb_tipo_produto (
    id_tipo_produto INTEGER PRIMARY KEY,
    nome TEXT,
    ativo INTEGER
);

CREATE TABLE IF NOT EXISTS tb_produto (
    id_produto INTEGER PRIMARY KEY,
    id_tipo_produto INTEGER,
    id_marca INTEGER,
    nome TEXT,
    codigo TEXT,
    valor REAL,
    imagem TEXT,
    descricao TEXT,
    cache INTEGER,
    ativo INTEGER
);

CREATE TABLE IF NOT EXISTS tb_plano (
    id_plano INTEGER PRIMARY KEY,
    codigo TEXT,
    nome TEXT
);

CREATE TABLE IF NOT EXISTS tb_tipo_venda (
    id_tipo_venda INTEGER PRIMARY KEY,
    codigo TEXT,
    nome TEXT
);

CREATE TABLE IF NOT EXISTS tb_caracteristicas_facilidades_grupo (
    id_plano INTEGER PRIMARY KEY,
    texto TEXT
);

CREATE TABLE IF NOT EXISTS tb_texto_facilidades_grupo (
    id_plano INTEGER,
    cod_tipo_produto INTEGER,
    texto TEXT,
    UNIQUE (id_plano, cod_tipo_produto)
);

CREATE TABLE IF NOT EXISTS tb_venda (
    _hash_ TEXT PRIMARY KEY,
    id_plano INTEGER,
    id_produto INTEGER,
    id_taxa_plano INTEGER,
    id_tipo_venda INTEGER,
    prazo INTEGER,
    valor REAL,
    permite_reserva TEXT,
    id_grupo INTEGER,
    cd_grupo TEXT,
    st_grupo TEXT,
    participantes INTEGER,
    taxa_adm REAL,
    seguro_vida REAL,
    assembleia INTEGER,
    ativo INTEGER
);

CREATE TABLE IF NOT EXISTS tb_venda_valor_parcela (
    _hash_ TEXT,
    parcela_de INTEGER,
    parcela_ate INTEGER,
    valor REAL,
    UNIQUE (_hash_, parcela_de, parcela_ate)
);

CREATE TABLE IF NOT EXISTS tb_venda_fundo_taxa (
    _hash_ TEXT,
    parcela_de INTEGER,
    parcela_ate INTEGER,
    fundo_comum REAL,
    taxa_adm REAL
);

CREATE TABLE IF NOT EXISTS tb_cliente (
    id_cliente INTEGER PRIMARY KEY,
    id_usuario INTEGER,
    nome TEXT,
    cpf TEXT,
    rg TEXT,
    ie TEXT,
    sexo TEXT,
    data_nascimento TEXT,
    id_profissao INTEGER,
    id_estado_civil INTEGER,
    id_conjuge INTEGER,
    cnpj TEXT,
    razao_social TEXT,
    nome_fantasia TEXT,
    data_fundacao TEXT,
    faturamento REAL,
    capital_social REAL,
    cargo TEXT,
    participacao REAL,
    renda REAL,
    nome_pai TEXT,
    nome_mae TEXT,
    nacionalidade TEXT,
    uf_nascimento TEXT,
    local_nascimento TEXT,
    politicamente_exposto_fisica INTEGER,
    politicamente_exposto_juridica INTEGER,
    ocupou_cargo INTEGER,
    qual TEXT,
    parente_ocupou_cargo INTEGER,
    parente_nome TEXT,
    parente_cargo TEXT,
    socio_nome TEXT,
    atividade_principal TEXT,
    forma_constituicao TEXT,
    data_constituicao TEXT,
    administrador_mand_proc TEXT,
    cpf_dados_compl TEXT,
    tipo_documento TEXT,
    id_tipo_documento INTEGER,
    outros TEXT,
    numero_documento TEXT,
    data_emissao TEXT,
    orgao_emissor TEXT,
    orgao_expedidor TEXT,
    ramo_atividade TEXT,
    id_tipo_documento_complementar TEXT,
    valor_patrimonial REAL,
    nao_possuo_conta_bancaria INTEGER,
    nao_desejo_informar_conta_bancaria INTEGER,
    bloqueado INTEGER,
    bloqueado_socio INTEGER,
    por_email INTEGER,
    por_correios INTEGER,
    enviado INTEGER
);

CREATE TABLE IF NOT EXISTS tb_conjuge (
    id_conjuge INTEGER PRIMARY KEY,
    nome TEXT,
    cpf TEXT,
    rg TEXT,
    sexo TEXT,
    data_nascimento TEXT,
    id_profissao INTEGER,
    orgao_emissor TEXT,
    bloqueado INTEGER
);

CREATE TABLE IF NOT EXISTS tb_cliente_email (
    id_email INTEGER PRIMARY KEY,
    id_cliente INTEGER,
    email TEXT
);

CREATE TABLE IF NOT EXISTS tb_cliente_telefone (
    id_telefone INTEGER PRIMARY KEY,
    id_cliente INTEGER,
    id_tipo_telefone INTEGER,
    telefone TEXT
);

CREATE TABLE IF NOT EXISTS tb_cliente_endereco (
    id_endereco INTEGER PRIMARY KEY,
    id_cliente INTEGER,
    id_cidade INTEGER,
    id_tipo_endereco INTEGER,
    tipo_logradouro TEXT,
    logradouro TEXT,
    numero TEXT,
    complemento TEXT,
    bairro TEXT,
    cep TEXT
);

CREATE TABLE IF NOT EXISTS tb_conta_bancaria (
    id_cliente INTEGER,
    id_banco INTEGER,
    numero_agencia TEXT,
    digito_agencia TEXT,
    tipo_conta TEXT,
    numero_conta TEXT,
    digito_conta TEXT,
    operacao TEXT
);

CREATE TABLE IF NOT EXISTS tb_pedido (
    id_pedido INTEGER PRIMARY KEY,
    id_usuario INTEGER,
    id_cliente INTEGER,
    cliente_doc TEXT,
    nome_cliente TEXT,
    email TEXT,
    telefone TEXT,
    _hash_ TEXT,
    id_plano INTEGER,
    id_taxa_plano INTEGER,
    id_tipo_venda INTEGER,
    id_tipo_produto INTEGER,
    id_produto INTEGER,
    prazo INTEGER,
    id_grupo INTEGER,
    st_grupo TEXT,
    id_contrato INTEGER,
    id_tipo_documento INTEGER,
    id_pedido_caminhao INTEGER,
    participantes INTEGER,
    valor_parcela REAL,
    valor_total REAL,
    plano TEXT,
    codigo_plano TEXT,
    tipo_venda TEXT,
    produto TEXT,
    codigo_produto TEXT,
    marca TEXT,
    status TEXT,
    msg_erro TEXT,
    observacoes TEXT,
    fundo_reserva TEXT,
    id_reserva INTEGER,
    seguro TEXT,
    data_emissao TEXT,
    data_criacao TEXT,
    codigo_comissionado INTEGER,
    codigo_ponto_venda TEXT,
    id_forma_contato INTEGER,
    forma_contato TEXT,
    id_comprovante_renda INTEGER,
    comprovante_renda TEXT,
    informacoes_adicionais TEXT,
    reemissao_boleto INTEGER,
    status_inf_doc TEXT
);

CREATE TABLE IF NOT EXISTS tb_r_email_pedido (
    id_pedido INTEGER PRIMARY KEY,
    emails_digitados TEXT
);

CREATE TABLE IF NOT EXISTS tb_pedido_docs (
    id_pedido_docs INTEGER PRIMARY KEY,
    id_contrato INTEGER,
    nome TEXT,
    nome_arquivo TEXT,
    status TEXT,
    comentario TEXT,
    hash TEXT,
    ordem INTEGER
);

CREATE TABLE IF NOT EXISTS tb_timeline (
    id_mensagem INTEGER PRIMARY KEY,
    nome TEXT,
    foto TEXT,
    data_hora TEXT,
    data_hora_txt TEXT,
    texto TEXT,
    tipo TEXT,
    link TEXT,
    likes INTEGER,
    liked INTEGER,
    notificado INTEGER
);

CREATE TABLE IF NOT EXISTS tb_parceiro_notificacao (
    id_notificacao INTEGER PRIMARY KEY,
    id_usuario INTEGER,
    titulo TEXT,
    descricao TEXT,
    lida INTEGER,
    data_hora TEXT
);

CREATE TABLE IF NOT EXISTS tb_documento_notificacao (
    id_status_documento INTEGER PRIMARY KEY,
    numero_contrato INTEGER,
    nome_fase TEXT,
    observacao TEXT,
    lida INTEGER,
    data_hora_notificacao TEXT
);

CREATE TABLE IF NOT EXISTS tb_assembleia (
    id_assembleia INTEGER PRIMARY KEY,
    video TEXT,
    data TEXT
);

CREATE TABLE IF NOT EXISTS tb_assembleia_resultado (
    id_assembleia INTEGER,
    bloco INTEGER,
    grupo INTEGER,
    pedra_chave TEXT,
    UNIQUE (id_assembleia, bloco, grupo)
);

CREATE TABLE IF NOT EXISTS tb_assembleia_arquivo (
    id_assembleia INTEGER
);

CREATE TABLE IF NOT EXISTS tb_provaveis_contemplados (
    id_provaveis_contemplados INTEGER PRIMARY KEY,
    grupo TEXT,
    cota TEXT,
    modalidade TEXT,
    lance TEXT,
    data TEXT
);
